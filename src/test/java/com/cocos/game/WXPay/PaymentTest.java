/*
 * Checks both payment paths as the script side starts them: YLAliPay.buy answers "pay" directly,
 * while YLWXPay.buy starts WeChat and the answer comes back through WXPayEntryActivity. Each path
 * is tested paid, unpaid, and with a payload that lacks a required field.
 */
package com.cocos.game.WXPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.cocos.game.HostTest;
import com.mxin918.poetry.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends HostTest {
    /**
     * Alipay payload: the order number sits under orderInfo, and body is the order string.
     */
    private static final String ALIPAY = "{\"orderInfo\":{\"orderNo\":\"A1\"},\"body\":\"app_id=1\"}";
    /**
     * WeChat payload: appSign holds the fields of the WeChat pay request.
     */
    private static final String WXPAY = "{\"prepay_id\":\"wx1\",\"orderInfo\":{\"orderNo\":\"W2\"},\"appSign\":{\"appid\":\"wxa\","
            + "\"partnerid\":\"p\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}";

    @After
    public void answerUnpaidAgain() {
        // Sets both SDKs back to answering unpaid, -2 for WeChat, so each test starts from a
        // failed payment unless it sets otherwise.
        PayTask.answerPaidForTest(false);
        IWXAPI.answerForTest(-2);
    }

    /** Runs WeChat's answer in WXPayEntryActivity, as Android would start it. */
    private JSONObject weChatAnswers() throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs onCreate, which hands the intent to api and reaches onResp; a finishing
        // activity shows the answer was handled.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
        return awaitScript("pay");
    }

    @Test
    public void alipayUnpaidReportsFailure() throws Exception {
        YLAliPay.buy(ALIPAY);
        JSONObject pay = awaitScript("pay");
        assertEquals("支付失败", pay.getString("error"));
        // A failed payment reports an empty order number.
        assertEquals("", pay.getString("orderNo"));
    }

    @Test
    public void alipayPaidReportsTheOrder() throws Exception {
        PayTask.answerPaidForTest(true);
        YLAliPay.buy(ALIPAY);
        assertEquals("A1", awaitScript("pay").getString("orderNo"));
    }

    @Test
    public void alipayWithoutOrderInfoReportsThenThrows() throws Exception {
        try {
            YLAliPay.buy("{\"body\":\"x\"}");
            fail();
        } catch (RuntimeException expected) {
            // The missing field is reported on "pay" before the exception reaches the caller.
            assertTrue(awaitScript("pay").getString("error").contains("orderInfo"));
        }
    }

    @Test
    public void weChatUnpaidReportsFailure() throws Exception {
        YLWXPay.buy(WXPAY);
        assertEquals("支付失败", weChatAnswers().getString("error"));
    }

    @Test
    public void weChatPaidReportsTheOrder() throws Exception {
        // errCode 0 is the paid answer.
        IWXAPI.answerForTest(0);
        YLWXPay.buy(WXPAY);
        assertEquals("W2", weChatAnswers().getString("orderNo"));
    }

    @Test
    public void weChatWithoutAppSignThrowsAndSendsNothing() throws Exception {
        try {
            YLWXPay.buy("{\"prepay_id\":\"wx1\",\"orderInfo\":{\"orderNo\":\"W3\"}}");
            fail();
        } catch (RuntimeException expected) {
            // The payload is rejected before WeChat is started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
