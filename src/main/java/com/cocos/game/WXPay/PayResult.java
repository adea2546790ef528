/*
 * Pulls the status and result strings out of Alipay's answer map; a key the map lacks leaves its
 * getter returning null.
 */
package com.cocos.game.WXPay;

import java.util.Map;

/**
 * The map that PayTask.payV2 returns: resultStatus is "9000" when the order was paid.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
