// Stand-in for the WeChat open SDK's IWXAPI: payment is not rebuilt here. sendReq answers as WeChat does
// on a phone, by starting this app's <package>.wxapi.WXPayEntryActivity with the answer in the intent:
// errCode -2 (cancelled), unless a test's own call to answerForTest chose another.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class IWXAPI {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static volatile int errCode = -2;
    private final Context context;

    IWXAPI(Context context) {
        this.context = context;
    }

    public static void answerForTest(int code) {
        errCode = code;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean sendReq(BaseReq req) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        context.startActivity(intent);
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -2);
        handler.onResp(resp);
        return true;
    }
}
