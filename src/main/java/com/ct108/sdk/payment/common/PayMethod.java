/*
 * Base class of every pay way. doPay copies the game order, lets the subclass add its fields, and
 * hands the order to the create-order plugin picked by CreateOrderMode. The plugin feeds
 * onOrderCreated and the subclass's onPayedCallback, and the subclass then calls onPayed. onPayed
 * notifies PayCenter, the PayResponse and the game listener, remembers the way after a success,
 * and may report the result to the pay server using orderData. startPay is the separate path for
 * orders created elsewhere and answers with a broadcast.
 */
package com.ct108.sdk.payment.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ct108.plugin.PluginProtocol;
import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.plugin.TcyPlugin;
import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.plugin.CreateOrderFactory;
import com.ct108.sdk.payment.plugin.CreateOrderPlugin;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.gamecenter.commonutils.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 一种支付方式的基类：doPay() 按订单下单，下单结果交给 onPayedCallback()，
 * 子类拿到支付结果后调用 onPayed()（或在 startPay 流程中 sendBroadcast()）
 */
public abstract class PayMethod {

    public static final String PAY_WAY_KEY = "PAYWAY";

    protected Context context;
    private PayCenter.PayResponse payResponse;
    /**
     * 本次下单使用的订单数据（游戏订单 + 支付方式附加字段），支付结果上报时使用
     */
    private Map<String, Object> orderData = new HashMap<String, Object>();

    public PayMethod(Context context, PayCenter.PayResponse payResponse) {
        this.context = context;
        this.payResponse = payResponse;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onRestart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void InitInActivity(Context context);

    public abstract void InitInApplication(Context context);

    /**
     * 订单已由外部创建好，直接支付，结果通过 sendBroadcast 发给应用
     */
    public abstract void startPay(HashMap<String, Object> data);

    /**
     * 加入该支付方式下单需要的字段（如 Way_Op），返回加入后的订单
     */
    protected abstract Map<String, Object> addAdditionalData(Map<String, Object> orderInfo);

    public abstract String getWayOpName();

    /**
     * 接收下单结果：0 时 data 为创建好的订单，其余为失败及原因
     */
    public abstract MCallBack onPayedCallback();

    /**
     * 按当前订单下单，下单插件由订单的 CreateOrderMode 决定
     */
    public void doPay() {
        PayInfo payInfo = PaymentManager.getInstance().getPayInfo();
        // A fresh map, so fields added by the pay method do not change the game's PayInfo map.
        Map<String, Object> order = new HashMap<String, Object>();
        int mode = CreateOrderPlugin.CREATE_ORDER_MODE_BY_THIRDPAY;
        if (payInfo != null) {
            if (payInfo.getData() != null) {
                order.putAll(payInfo.getData());
            }
            mode = payInfo.getCreateOrderMode();
        }
        order = addAdditionalData(order);
        // Kept before the request goes out so that onOrderCreated and a later report see the
        // fields that were sent.
        orderData = order;
        CreateOrderPlugin plugin = CreateOrderFactory.selectCreateOrderPugin(mode);
        // Must come before createPluginOrder, because the plugin's onSuccess and onFailed drop the
        // result when no pay method is set.
        plugin.setPayMethod(this);
        plugin.createPluginOrder(this, order);
    }

    public boolean IsSupportPay(Context context) {
        return true;
    }

    /**
     * 支付结果：交给 PayResponse 和游戏的监听（0 支付成功 8，-4 取消 12，其余失败 9）；
     * 成功时记住该支付方式；渠道插件需要时把结果上报支付服务器
     */
    public void onPayed(int result, String msg, HashMap<String, Object> data) {
        // A null data becomes an empty map, so the callbacks and the report below never receive
        // null.
        HashMap<String, Object> order = data == null ? new HashMap<String, Object>() : data;
        // Cleared before the callbacks run, so PayCenter no longer treats this method as running
        // while the game handles the result.
        PayCenter.getInstance().onPayMethodFinished(this);
        if (payResponse != null) {
            payResponse.onPayed(result, msg, order);
        }
        // e.g. 0 → 8, -4 → 12, and -1 or 3 → 9.
        int code = result == 0 ? 8 : (result == -4 ? 12 : 9);
        TcyListenerWrapper.getInstance().onCallback(code, msg,
                CollectionUtils.hashMapObjectToHashTableString(order));

        PayWayInfo payWayInfo = PaymentManager.getInstance().getPayWayInfo();
        // Only a success is remembered; PayHelper.chooseDialog then returns 6 on the next payment.
        if (result == 0 && payWayInfo != null) {
            PaySharedPreferences.setIntgerValue(context, PAY_WAY_KEY, payWayInfo.getId());
        }

        PluginProtocol plugin = TcyPlugin.getInstance().getPlugin();
        if (plugin != null && plugin.isNeedToReturnPayResultToServer()) {
            returnPayResult(result, msg, order);
        }
    }

    /**
     * 下单成功：记下创建好的订单（order_no、nonce_str 等），支付结果上报时使用
     */
    public void onOrderCreated(HashMap<String, Object> order) {
        // orderData is the same map that was sent to the plugin, so created fields such as
        // order_no overwrite the sent values in that map.
        orderData.putAll(order);
    }

    private void returnPayResult(int result, String msg, HashMap<String, Object> data) {
        // 支付结果中的字段优先，其余取自下单时的订单
        Map<String, Object> order = new HashMap<String, Object>(orderData);
        order.putAll(data);
        if (textOf(order.get("order_no")).isEmpty()) {
            // 没有创建好的订单，没有可上报的
            return;
        }
        HashMap<String, Object> report = new HashMap<String, Object>();
        Object wayOp = order.get("Way_Op");
        // Falls back to this way's own name when the order never had Way_Op.
        report.put("way_op", wayOp == null ? getWayOpName() : wayOp.toString());
        report.put("app_client_id", textOf(order.get("Client_Id")));
        report.put("order_no", textOf(order.get("order_no")));
        // The raw onPayed result, e.g. -4 for a cancel, not the listener code.
        report.put("client_pay_status", result);
        report.put("call_back_data", textOf(msg));
        report.put("way_version_no", textOf(order.get("Way_Version_No")));
        report.put("nonce_str", textOf(order.get("nonce_str")));
        // The report's outcome is only logged; the payment result was already delivered above.
        PaymentManager.getInstance().onPayReturn(report, new BaseListener.Listener<Object>() {
            @Override
            public void onSuccess(Object response, BaseResponse baseResponse) {
                SDKLogger.info("pay result returned: " + response);
            }

            @Override
            public void onError(int errorCode, Exception error, BaseResponse baseResponse) {
                SDKLogger.warn("pay result return failed: " + errorCode);
            }
        });
    }

    // 上报的 GET 参数不能为 null
    private static String textOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 把支付结果以 <包名>.payresult 广播发出：resultCode、msg，以及 data（"user"）
     */
    public void sendBroadcast(int resultCode, String msg, HashMap<String, Object> data) {
        sendPayResultBroadcast(context, resultCode, msg, data);
    }

    /**
     * 支付结果广播 <package>.payresult（resultCode、msg，订单数据为 "user"），支付页面也用它回传结果
     */
    public static void sendPayResultBroadcast(Context context, int resultCode, String msg, HashMap<String, Object> data) {
        // A package a.b gives the action a.b.payresult.
        Intent intent = new Intent(context.getPackageName() + ".payresult");
        // 只发给本应用的接收者
        intent.setPackage(context.getPackageName());
        // The data map travels as a Serializable extra, so receivers read it back with
        // getSerializableExtra("user").
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("msg", msg);
        intent.putExtra("user", data == null ? new HashMap<String, Object>() : data);
        context.sendBroadcast(intent);
    }
}
