/*
 * Card payment in which creating the order is itself the charge. addAdditionalData puts the card
 * fields into the order, the create-order plugin's result reaches cardPayCallback, and that
 * callback maps the result onto onPayed. startPay handles an order created elsewhere by checking
 * its order_no and answering through the pay-result broadcast. The lifecycle and init hooks have
 * nothing to do here.
 */
package com.ct108.sdk.payment.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCardInfo;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * 一卡通支付：下单即充值，卡号、密码和验证码取自 PaymentManager.getPayCardInfo()，
 * 充值的应答就是支付结果
 */
public class CardPayMethod extends PayMethod {

    public CardPayMethod(Context context, PayCenter.PayResponse payResponse) {
        super(context, payResponse);
    }

    private MCallBack cardPayCallback = new MCallBack() {
        @Override
        public void onCompleted(int result, String msg, HashMap<String, Object> data) {
            // Any non-zero result is passed on as -1 with the server's message, so onPayed never
            // reports a cancel from this path and the game listener sees 9.
            if (result == 0) {
                onPayed(0, "支付成功", data);
            } else {
                onPayed(-1, msg, data);
            }
        }
    };

    @Override
    public MCallBack onPayedCallback() {
        return cardPayCallback;
    }

    /**
     * data 为充值应答的订单：有订单号即充值成功
     */
    @Override
    public void startPay(HashMap<String, Object> data) {
        Object orderNo = data == null ? null : data.get("order_no");
        // A null or empty order_no means failure; any other value, even a number, counts as
        // success.
        if (orderNo != null && !orderNo.toString().equals("")) {
            sendBroadcast(0, "支付成功", data);
        } else {
            sendBroadcast(-1, "支付失败", data);
        }
    }

    @Override
    protected Map<String, Object> addAdditionalData(Map<String, Object> orderInfo) {
        // Edits and returns the same map that doPay passed in; Way_Op is set here so the later
        // pay-result report can read it back.
        orderInfo.put("Way_Op", getWayOpName());
        PayCardInfo card = PaymentManager.getInstance().getPayCardInfo();
        // When no card info is stored, an empty holder is used, so all four fields go out as empty
        // strings instead of failing.
        if (card == null) {
            card = new PayCardInfo();
        }
        // 下单请求不接受 null 值，未填写的字段按空串发送
        orderInfo.put("card_no", textOf(card.cardNumber));
        orderInfo.put("card_pwd", textOf(card.cardPwd));
        orderInfo.put("verify_code", textOf(card.verifyCode));
        orderInfo.put("verify_code_key", textOf(card.verifyCodeKey));
        return orderInfo;
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getWayOpName() {
        return PaymentManager.CARD_WAY_OP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void InitInActivity(Context context) {
    }

    @Override
    public void InitInApplication(Context context) {
    }
}
