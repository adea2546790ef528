/*
 * Starts an Alipay payment from a JSON request and reports the outcome to the script layer. buy
 * reads orderInfo.orderNo and the order string in body, then runs payV2 on a new thread so the
 * caller is not held while the pay screen is open. That thread turns the result status into a pay
 * JSON and sends it through JsbBridge under the "pay" key. A parse error is reported through
 * AppActivity and then rethrown.
 */
package com.cocos.game.WXPay;

import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.util.ReturnCocos;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridge;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YLAliPay extends CocosActivity {
    private static final String TAG = "YLAliPay";

    static void buy(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject orderInfo = jsonObject.getJSONObject("orderInfo");
            String orderNo = orderInfo.getString("orderNo");
            String body = jsonObject.getString("body");
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // The order string from body is passed unchanged to the shared Alipay client
                    // held on AppActivity.
                    Map<String, String> result = AppActivity.alipay.payV2(body, true);
                    Log.i(TAG, "payResult:" + result.toString());
                    PayResult payResult = new PayResult(result);
                    payResult.getResult(); // 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    String out;
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        out = ReturnCocos.payResult(orderNo, "");
                    } else {
                        // Any status other than 9000 is reported with an empty order number and a
                        // fixed failure message.
                        out = ReturnCocos.payResult("", "支付失败");
                    }
                    JsbBridge.sendToScript("pay",out);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            // Because the error text is non-empty, payResult blanks the order number in this
            // message.
            AppActivity.callJSMethodWithString(ReturnCocos.payResult("", e.toString()));
            throw new RuntimeException(e);
        }
    }
}
