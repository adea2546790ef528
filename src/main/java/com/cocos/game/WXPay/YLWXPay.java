/*
 * Builds a WeChat Pay request from a JSON message and hands it to the WeChat app. buy reads
 * prepay_id, orderInfo.orderNo and the signing fields in appSign. It then creates and registers
 * the shared IWXAPI held on WXPayEntryActivity.api and sends a PayReq built from those fields. The
 * order number is kept in a static field so it stays available after this call returns.
 */
package com.cocos.game.WXPay;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.mxin918.poetry.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class YLWXPay {
    private static final String TAG = "YLWXPay";
    public static String orderNo;
    static void buy(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String prepay_id = jsonObject.getString("prepay_id");
            JSONObject orderInfo = jsonObject.getJSONObject("orderInfo");
            // orderNo is set before the appSign fields are read, so a later parse failure still
            // leaves it updated.
            orderNo = orderInfo.getString("orderNo");
            JSONObject appSign = jsonObject.getJSONObject("appSign");
            String appid = appSign.getString("appid");
            String partnerid = appSign.getString("partnerid");
            // The package value is read only so that a missing key throws; the request uses the
            // constant Sign=WXPay instead.
            appSign.getString("package");
            String noncestr = appSign.getString("noncestr");
            String timestamp = appSign.getString("timestamp");
            String sign = appSign.getString("sign");

            //创建 IWXAPI 实例
            WXPayEntryActivity.api = WXAPIFactory.createWXAPI(AppActivity.context,null);
            //注册微信支付 appid
            WXPayEntryActivity.api.registerApp(appid);

            //初始化 PayReq 对象
            PayReq request = new PayReq();
            //服务器返回的商户 appid
            request.appId = appid;

            request.partnerId = partnerid;
            //服务器返回的支付订单交易号
            request.prepayId= prepay_id;
            //固定值 Sign=WXPay
            request.packageValue = "Sign=WXPay";
            //签名算法中的nonceStr
            request.nonceStr  = noncestr;
            //签名算法中的timestamp
            request.timeStamp = timestamp;
            //签名算法中的paySign
            request.sign= sign;
            //向微信发起调起支付请求

            WXPayEntryActivity.api.sendReq(request);

        } catch (JSONException e) {
            // Unlike the Alipay path, no result is sent to the script layer on a parse error; it
            // is only logged and rethrown.
            Log.i(TAG, e.toString());

            throw new RuntimeException(e);
        }
    }
}
