// Stand-in for the WeChat app behind the old WeChat SDK's IWXAPI (the real SDK talks to the installed WeChat
// app). Installed = the package manager knows com.tencent.mm. A pay request is answered as WeChat does: the
// app's entry activity <package>.wxapi.WXPayEntryActivity is started with the answer's fields, and
// handleIntent there rebuilds the PayResp. As a billing stand-in the answer is unpaid (cancelled, errCode -2)
// unless a test's own call set another errCode for the next payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXApiImpl implements IWXAPI {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_EXT_DATA = "_wxapi_payresp_extdata";

    private static volatile Integer nextPayErrCode;

    private final Context context;
    private String appId;

    WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** For tests: the errCode WeChat answers the next pay request with (used once). */
    public static void setNextPayErrCode(int errCode) {
        nextPayErrCode = errCode;
    }

    @Override
    public boolean registerApp(String appId) {
        if (!isWXAppInstalled() || TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Any installed WeChat here takes pay requests. */
    @Override
    public boolean isWXAppSupportAPI() {
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof PayReq) || !isWXAppInstalled()) {
            return false;
        }
        PayReq payReq = (PayReq) req;
        if (TextUtils.isEmpty(payReq.appId) || !payReq.appId.equals(appId)) {
            return false;
        }
        int errCode = nextPayErrCode == null ? -2 : nextPayErrCode;
        nextPayErrCode = null;
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_COMMAND_TYPE, payReq.getType());
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        intent.putExtra(EXTRA_ERR_STR, errCode == 0 ? null : (errCode == -2 ? "用户取消" : "支付错误"));
        intent.putExtra(EXTRA_EXT_DATA, payReq.extData);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != 5) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
        handler.onResp(resp);
        return true;
    }
}
