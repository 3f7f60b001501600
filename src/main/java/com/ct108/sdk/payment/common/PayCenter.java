/*
 * Turns a chosen PayWayInfo into a PayMethod by reflection, records the pay way in PaymentManager
 * and starts the payment. It keeps the running method so lifecycle callbacks can be forwarded to
 * it, and the method clears itself through onPayMethodFinished once its result arrives.
 */
package com.ct108.sdk.payment.common;

import android.app.Activity;
import android.content.Context;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.payment.PaymentManager;

import java.util.HashMap;

/**
 * 支付调度：按支付方式创建对应的 PayMethod 并发起支付，保存进行中的支付方式供生命周期回调使用
 */
public class PayCenter {

    private static PayCenter instance = new PayCenter();

    /**
     * 正在进行的支付，拿到支付结果后清空
     */
    private PayMethod payMethod;

    public interface PayResponse {
        void onPayed(int result, String msg, HashMap<String, Object> data);
    }

    private PayCenter() {
    }

    public static PayCenter getInstance() {
        return instance;
    }

    /**
     * 用 info 指定的支付方式支付当前订单（PaymentManager.getPayInfo）；支付结果交给 payResponse 和游戏的监听
     */
    public void startPayWay(Activity activity, PayWayInfo info, PayResponse payResponse) {
        // Stored before the method is created so that onPayed can save this way's id after a
        // success.
        PaymentManager.getInstance().setPayWayInfo(info);
        PayMethod method;
        try {
            method = newPayMethod(info.getPayMethod(), activity, payResponse);
        } catch (Exception e) {
            SDKLogger.warn("unable to create pay method: " + e);
            String msg = "不支持该支付方式";
            if (payResponse != null) {
                payResponse.onPayed(-1, msg, new HashMap<String, Object>());
            }
            TcyListenerWrapper.getInstance().onCallback(9, msg, null);
            return;
        }
        // Set before doPay so that a result delivered synchronously still finds and clears this
        // method.
        payMethod = method;
        method.doPay();
    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    /**
     * 支付结果已返回，method 不再是进行中的支付
     */
    void onPayMethodFinished(PayMethod method) {
        // Identity check: a late result from an older method does not clear a newer one that is
        // still running.
        if (payMethod == method) {
            payMethod = null;
        }
    }

    /**
     * 按类名创建支付方式，类须有 (Context, PayCenter.PayResponse) 构造函数
     */
    static PayMethod newPayMethod(String className, Context context, PayResponse payResponse) throws Exception {
        Class<?> classType = Class.forName(className);
        return (PayMethod) classType.getConstructor(Context.class, PayResponse.class)
                .newInstance(context, payResponse);
    }
}
