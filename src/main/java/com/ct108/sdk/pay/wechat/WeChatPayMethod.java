/*
 * Sends a WeChat payment request and collects its result. The MCallBack returned by
 * onPayedCallback, or startPay when called directly (which also sets needSendBroadcast), builds a
 * PayReq from the order map's res_client_* fields. It calls beginWeChatPay to register a receiver
 * and create a fresh token, then sends the request with that token as extData. The reply arrives
 * as a broadcast from WXPayPreviousActivity, and the receiver accepts it only if its ext_data
 * equals the current token; onPayCallback then removes the receiver and reports through
 * sendBroadcast or onPayed. The order number, app ID, token, receiver and paying flag are static,
 * so all instances share them and only the newest payment is tracked.
 */
package com.ct108.sdk.pay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.uc108.gamecenter.commonutils.utils.JsonUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeChatPayMethod extends PayMethod {

    private static String weChatOrderNo;
    public static BroadcastReceiver broadcastReceiver;
    private static IWXAPI api;
    /**
     * Set per instance: once startPay runs, results are routed through sendBroadcast instead of
     * onPayed.
     */
    private boolean needSendBroadcast = false;
    /**
     * Set by beginWeChatPay and cleared by finishWeChatPay; onResume uses it to tell whether a
     * payment is still open.
     */
    private static boolean isWeChatPaying = false;
    /**
     * Random token for the open payment, or null when none is open, in which case the receiver
     * ignores every broadcast.
     */
    private static String payToken;

    private static String weChatAppID;
    /**
     * Read by WXPayPreviousActivity to create its IWXAPI, and null until a request has been built.
     */
    public static String getWeChatAppID() { return weChatAppID; }
    /**
     * On result 0 it sends the same request that startPay builds; any other result is reported
     * through onPayed as -1 with the given message.
     */
    MCallBack wechatPayCallback = new MCallBack() {
        @Override
        public void onCompleted(int result, String msg, HashMap<String, Object> order) {
            if (result == 0) {
                weChatOrderNo = (String) order.get("order_no");
                IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
                // 将该app注册到微信
                weChatAppID = order.get("res_client_app_id").toString();
                msgApi.registerApp(weChatAppID);

                PayReq request = new PayReq();
                request.appId = weChatAppID;
                request.partnerId = (String) order.get("res_client_partner_id");
                request.prepayId = (String) order.get("res_client_prepay_id");
                request.packageValue = (String) order.get("res_client_package");
                request.nonceStr = (String) order.get("res_client_nonce_str");
                request.timeStamp = (String) order.get("res_client_timestamp");
                request.sign = (String) order.get("res_client_sign");
                // beginWeChatPay must run before extData is set because it creates the token; set
                // earlier, extData would hold the previous token or null and the reply would be
                // ignored.
                beginWeChatPay();
                request.extData = payToken;
                msgApi.sendReq(request);
            } else {
                onPayed(-1, msg, order);
            }
        }

    };

    public WeChatPayMethod(Context context, PayCenter.PayResponse payResponse) {
        super(context, payResponse);
    }

    @Override
    public void doPay() {

        // Reports -1 without calling super.doPay when WeChat is missing or too old.
        if (!isWXAppInstalledAndSupported(context)) {
            onPayed(-1, "未安装微信或版本过低", null);
            return;
        } else {
            super.doPay();
        }
    }

    public boolean isWXAppInstalledAndSupported(Context context) {
        boolean iswxsupport = false;
        // The shared api is created lazily with a null app ID and reused for later checks.
        if (api == null)
            api = WXAPIFactory.createWXAPI(context, null);
        try {
            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                iswxsupport = true;
            } else {
                iswxsupport = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iswxsupport;
    }

    @Override
    public void startPay(HashMap<String, Object> order) {
        // Set before the install check so that even that failure goes out through sendBroadcast.
        needSendBroadcast = true;
        if (!isWXAppInstalledAndSupported(context)) {
            sendBroadcast(-1, "未安装微信或版本过低", order);
            return;
        }
        // Mirrors the success path of wechatPayCallback, including the rule that beginWeChatPay
        // runs before extData is set.
        weChatOrderNo = (String) order.get("order_no");
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
        // 将该app注册到微信
        weChatAppID = order.get("res_client_app_id").toString();
        msgApi.registerApp(weChatAppID);

        PayReq request = new PayReq();
        request.appId = weChatAppID;
        request.partnerId = (String) order.get("res_client_partner_id");
        request.prepayId = (String) order.get("res_client_prepay_id");
        request.packageValue = (String) order.get("res_client_package");
        request.nonceStr = (String) order.get("res_client_nonce_str");
        request.timeStamp = (String) order.get("res_client_timestamp");
        request.sign = (String) order.get("res_client_sign");
        beginWeChatPay();
        request.extData = payToken;
        msgApi.sendReq(request);
    }

    private static String newPayToken() {
        // The 16 random bytes become 32 lowercase hex characters, and the mask stops negative
        // bytes from sign-extending, so byte -1 formats as "ff".
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void beginWeChatPay() {
        // Removes any receiver left by an earlier payment, so only one is registered and only the
        // newest token is accepted.
        if (broadcastReceiver != null) {
            CT108SDKManager.getInstance().getApplicationContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        IntentFilter filter = new IntentFilter();
        // This action matches the one that WXPayPreviousActivity broadcasts on.
        filter.addAction(context.getPackageName() + ".WeChatPay");
        broadcastReceiver = new WeChatPayBroadcastReceiver();
        payToken = newPayToken();
        CT108SDKManager.getInstance().getApplicationContext().registerReceiver(broadcastReceiver, filter);

        isWeChatPaying = true;
    }

    public void onPayCallback(int result, String msg, HashMap<String, Object> order) {
        finishWeChatPay();
        // The callers shown pass fresh empty maps, so the reported order carries only the order
        // number saved when the request was built.
        order.put("order_no", weChatOrderNo);
        if (needSendBroadcast)
            sendBroadcast(result, msg, order);
        else
            onPayed(result, msg, order);
    }

    private void finishWeChatPay() {
        // Clearing the flag and the token means that, once one path has reported, a late broadcast
        // or a later onResume does nothing.
        isWeChatPaying = false;
        payToken = null;
        if (broadcastReceiver != null) {
            CT108SDKManager.getInstance().getApplicationContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }


    public void wechatPayFinished() {
        // After either this path or the receiver has run, finishWeChatPay has cleared the flag and
        // the token, so the other path does nothing.
        if (isWeChatPaying) {
            onPayCallback(-1, "支付失败", new HashMap<String, Object>());
        }
    }

    class WeChatPayBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("ext_data");
            if (payToken == null || !payToken.equals(token)) {
                return;
            }
            // Reported as -3 when the broadcast has no result extra.
            int result = intent.getIntExtra("result", -3);
            String msg = intent.getStringExtra("msg");
            onPayCallback(result, msg, new HashMap<String, Object>());
        }

    }


    @Override
    public boolean IsSupportPay(Context context) {
        // The superclass call runs only for its effects; support is decided by the WeChat check
        // alone.
        super.IsSupportPay(context);
        return isWXAppInstalledAndSupported(context);
    }

    @Override
    public void InitInActivity(Context context) {

    }

    @Override
    public void InitInApplication(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration arg0) {

    }

    @Override
    public String getWayOpName() {
        return "way_wap_weixin_secure";
    }

    @Override
    public void onResume() {
        // Returning to the activity while a payment is still open reports it as failed (-1); if
        // the result broadcast was already handled, the flag is clear and nothing happens.
        wechatPayFinished();
    }

    @Override
    public void onStop() {

    }

    @Override
    protected Map<String, Object> addAdditionalData(Map<String, Object> order) {
        // Adds the way name, the channel ID from config (or "" when there is none) and the
        // manifest's WeChat app ID to the order.
        order.put("Way_Op", getWayOpName());
        order.put("pay_channel_id", getWeChatPayChannelId());
        order.put("partner_app_id", getClientWechatAppid());
        return order;

    }

    @Override
    public MCallBack onPayedCallback() {
        return wechatPayCallback;
    }


    public String getClientWechatAppid() {
        String clientWeChatAppID = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws, shows the toast and returns ""; a bundle without
            // the key returns null instead.
            clientWeChatAppID = appInfo.metaData.getString("wechatappid");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "please set the appid in manifest", Toast.LENGTH_LONG).show();
        }
        Log.i("phenix", "ID:" + clientWeChatAppID);
        return clientWeChatAppID;
    }


    private String getWeChatPayChannelId() {
        JSONObject wechatJson = getwechatJson();
        return wechatJson == null ? "" : JsonUtil.optString(wechatJson, "pay_channel_id");
    }

    private JSONObject getwechatJson() {
        JSONObject wechatJson = null;
        JSONObject channelinfo = null;
        // The channel JSON is read only when the configured SDK-using value equals "TCY", ignoring
        // case; otherwise, or when "wechat" is absent or null, the result is null.
        if (CT108SDKManager.getInstance().getConfigurator().getSdkUsing().equalsIgnoreCase("TCY")) {
            channelinfo = CT108SDKManager.getInstance().getConfigurator().getChannelInfo();
            if (channelinfo != null && channelinfo.has("wechat") && !channelinfo.isNull("wechat")) {
                wechatJson = JsonUtil.optObject(channelinfo, "wechat");
            }
        }
        return wechatJson;
    }
}
