/*
 * Subclasses place the order on a server and report back through onSuccess or onFailed. Both
 * forward to the PayMethod set with setPayMethod, and when none is set they only log and drop the
 * result.
 */
package com.ct108.sdk.payment.plugin;

import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.payment.common.PayMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * 下单插件基类：createPluginOrder 向服务器下单，结果经 onSuccess/onFailed 交给支付方式的 onPayedCallback()
 */
public abstract class CreateOrderPlugin {

    /** 第三方支付下单（支付代理 createtrade） */
    public static final int CREATE_ORDER_MODE_BY_THIRDPAY = 0;
    /** 移动商城下单，再到手机充值代理下支付单 */
    public static final int CREATE_ORDER_MODE_BY_MOBILEMOLL = 1;
    /** 由渠道配置的 createOrderModeClassName 下单 */
    public static final int CREATE_ORDER_MODE_BY_CONFIG = 2;

    /**
     * 接收下单结果的支付方式，PayMethod.doPay 在下单前设置
     */
    protected PayMethod payMethod;

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public abstract void createPluginOrder(PayMethod payMethod, Map<String, Object> createOrderInfo);

    /**
     * 下单成功，order 为创建好的订单（order_no 及 ext_info 中的字段）
     */
    public void onSuccess(HashMap<String, Object> order) {
        if (payMethod == null) {
            SDKLogger.warn("order created without a pay method");
            return;
        }
        // Recorded before the callback, so a result reported inside the callback already finds
        // order_no in the pay method's order data.
        payMethod.onOrderCreated(order);
        payMethod.onPayedCallback().onCompleted(0, "", order);
    }

    public void onFailed(String msg) {
        if (payMethod == null) {
            SDKLogger.warn("order failed without a pay method: " + msg);
            return;
        }
        // Failures use result -1 with an empty map, so callbacks need no null check.
        payMethod.onPayedCallback().onCompleted(-1, msg, new HashMap<String, Object>());
    }
}
