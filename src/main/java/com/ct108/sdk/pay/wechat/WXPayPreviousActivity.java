/*
 * Receives WeChat's reply to a payment request and turns it into a broadcast inside this app.
 * onCreate and onNewIntent both pass the incoming intent to an IWXAPI. That API is built with the
 * app ID that WeChatPayMethod stored when it sent the request. The API then calls onResp, which
 * maps WeChat's error code to the SDK's result code, broadcasts it to the receiver that
 * WeChatPayMethod registered, and closes the activity.
 */
package com.ct108.sdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 用于接收微信回调处理
 */
public class WXPayPreviousActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    public String TAG = "WXPayPreviousActivity";
    public String weChatAppID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weChatAppID = WeChatPayMethod.getWeChatAppID();
        Log.d(TAG, " msg == " + weChatAppID);
        api = WXAPIFactory.createWXAPI(WXPayPreviousActivity.this, weChatAppID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery, and the api created in
        // onCreate is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    private void onPayFinish(BaseResp wxResp) {

        Log.d(TAG, "onPayFinish, errCode = " + wxResp.errCode);

        if (wxResp.getType() == 5) // 支付结果
        {
            Log.d(TAG, "errStr=" + wxResp.errStr + ";code=" + String.valueOf(wxResp.errCode));
            // Codes other than 0, -1 and -2 keep these defaults, so they are reported as a failure
            // with result -1; for example errCode -2 becomes result -4 with the cancel message.
            int result = -1;
            String msg = "支付失败";
            try {
                if (wxResp.errCode == 0) {
                    result = 0;
                    msg = "支付成功";
                } else if (wxResp.errCode == -1) {
                    result = -1;
                    msg = "支付失败";
                } else if (wxResp.errCode == -2) {
                    result = -4;
                    msg = "支付取消";
                }
            } catch (Exception e) {
                Log.e(TAG, "return payresult failed", e);
            }

            // 通过广播回传支付结果
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".WeChatPay");
            // The action and the target package both use this app's package name, so only a
            // receiver in this app registered for "<package>.WeChatPay" gets the result.
            intent.setPackage(getPackageName());
            intent.putExtra("result", result);
            intent.putExtra("msg", msg);
            if (wxResp instanceof PayResp) {
                // ext_data carries back the token that WeChatPayMethod put in request.extData, and
                // its receiver drops any broadcast whose token does not match.
                intent.putExtra("ext_data", ((PayResp) wxResp).extData);
            }
            sendBroadcast(intent);
        }
        // The activity closes for every response, including ones that are not pay results.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        onPayFinish(resp);
    }
}
