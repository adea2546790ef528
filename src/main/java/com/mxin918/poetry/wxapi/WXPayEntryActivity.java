/*
 * Receives WeChat's payment answer through the static IWXAPI, whether the activity is newly
 * created or reused, turns it into a "pay" message with the order number or a failure text, and
 * closes itself.
 */
package com.mxin918.poetry.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.WXPay.YLWXPay;
import com.cocos.game.util.ReturnCocos;
import com.cocos.lib.JsbBridge;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with the answer to YLWXPay's request; it reports "pay" to the script
 * side and finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set by YLWXPay.buy before the request is sent.
     */
    public static IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // api must already be set; it is read here without a check.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest answer, not the one that
        // created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        String out;
        // errCode 0 means the order was paid.
        if (resp.errCode == 0) {
            out = ReturnCocos.payResult(YLWXPay.orderNo, "");
        } else {
            // Any other code, a cancel included, sends an empty order number with the failure
            // text.
            out = ReturnCocos.payResult("", "支付失败");
        }
        JsbBridge.sendToScript("pay", out);
        finish();
    }
}
