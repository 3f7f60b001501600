/*
 * Picks which pay dialog to show and lists the usable pay ways from the "payWays" array in SDK
 * settings. getPayWaysInfo builds a throwaway PayMethod for each entry to ask IsSupportPay.
 * chooseDialog and getQuickPayWayInfo both call it, so each of their calls instantiates every
 * configured method again.
 */
package com.ct108.sdk.payment.common;

import android.content.Context;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.SDKLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 支付方式的选择与查询
 */
public class PayHelper {

    /**
     * 未指定快捷支付方式时使用的支付方式 id
     */
    public static int CUEEENT_QUICK_QUICKPAY_ID = 1;

    /**
     * 一卡通的支付方式 id
     */
    public static final int CARD_PAY_WAY_ID = 5;

    /**
     * chooseDialog 的结果：没有可用的支付方式
     */
    public static final int NO_PAY_WAY = -1;

    private PayHelper() {
    }

    /**
     * 决定展示哪个支付界面：0 快捷支付（quickPayWay 指定的方式），5 一卡通，
     * 6 上次支付方式（"PAYWAY" 有记录），7 支付方式列表；没有可用的支付方式时为 NO_PAY_WAY
     */
    public static int chooseDialog(int quickPayWay) {
        // Checked before the general positive case because 5 > 0 would otherwise return 0; e.g. 5
        // → 5, 3 → 0, and 0 with usable ways and a saved PAYWAY of 2 → 6.
        if (quickPayWay == CARD_PAY_WAY_ID) {
            return 5;
        }
        if (quickPayWay > 0) {
            return 0;
        }
        Context context = CT108SDKManager.getInstance().getApplicationContext();
        if (getPayWaysInfo(context).isEmpty()) {
            return NO_PAY_WAY;
        }
        // PAYWAY is written by PayMethod.onPayed after a successful payment; 0 means nothing is
        // saved.
        if (PaySharedPreferences.getIntgerValue(context, PayMethod.PAY_WAY_KEY) > 0) {
            return 6;
        }
        return 7;
    }

    /**
     * 配置（payWays）中本机支持的支付方式，按配置顺序
     */
    public static ArrayList<PayWayInfo> getPayWaysInfo(Context context) {
        ArrayList<PayWayInfo> payWays = new ArrayList<PayWayInfo>();
        JSONObject settings = CT108SDKManager.getInstance().getSettings();
        JSONArray ways = settings == null ? null : settings.optJSONArray("payWays");
        if (ways == null) {
            return payWays;
        }
        for (int i = 0; i < ways.length(); i++) {
            JSONObject way = ways.optJSONObject(i);
            if (way == null) {
                continue;
            }
            PayWayInfo info = new PayWayInfo();
            // Missing fields give 0 or ""; an empty class name makes Class.forName throw, so such
            // an entry is logged and skipped.
            info.setId(way.optInt("id"));
            info.setName(way.optString("name"));
            info.setPayMethod(way.optString("payMethod"));
            info.setVersion(way.optString("version"));
            try {
                // Created with a null PayResponse because only IsSupportPay is used; the base
                // class answers true unless a subclass overrides it.
                PayMethod method = PayCenter.newPayMethod(info.getPayMethod(), context, null);
                if (method.IsSupportPay(context)) {
                    payWays.add(info);
                }
            } catch (Exception e) {
                SDKLogger.warn("pay way " + info.getId() + " unavailable: " + e);
            }
        }
        return payWays;
    }

    /**
     * 本机支持的支付方式中 id 为 payWayId 的一个，没有时返回 null
     */
    public static PayWayInfo getQuickPayWayInfo(Context context, int payWayId) {
        for (PayWayInfo info : getPayWaysInfo(context)) {
            if (info.getId() == payWayId) {
                return info;
            }
        }
        return null;
    }

    /**
     * 显示长度：半角字符（0x00-0xFF）记 1，其余（汉字、全角字符等）记 2
     */
    public static int getTextLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // e.g. "ab汉" gives 1 + 1 + 2 = 4.
            length += text.charAt(i) > 0xFF ? 2 : 1;
        }
        return length;
    }
}
