/*
 * Reads app strings and builds request signatures: the fields are sorted, joined, and hashed with
 * StringUtils.MD5 together with the payKey or mallKey from SDK settings.
 */
package com.ct108.sdk.util;

import android.content.Context;

import com.ct108.sdk.CT108SDKManager;
import com.uc108.gamecenter.commonutils.utils.StringUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * 文本与签名工具
 */
public class StringUtil {

    /**
     * 应用资源中的文本；SDK未启动时为 ""
     */
    public static String getString(int resId) {
        Context context = CT108SDKManager.getInstance().getApplicationContext();
        return context == null ? "" : context.getString(resId);
    }

    /**
     * 支付请求签名：除 sign 外的字段按 key 排序拼成 key=value&...，再加 &key=payKey，取 MD5
     */
    public static String signedPaymentUrl(Map<String, Object> data) {
        // getSettings() is dereferenced directly, so settings must be loaded before signing.
        return sign(data, CT108SDKManager.getInstance().getSettings().optString("payKey", ""));
    }

    /**
     * 商城请求签名：规则同支付签名，使用 mallKey
     */
    public static String signedMobileMollUrl(Map<String, Object> data) {
        return sign(data, CT108SDKManager.getInstance().getSettings().optString("mallKey", ""));
    }

    private static String sign(Map<String, Object> data, String key) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts the keys; e.g. {b=2, a=1, sign=x} with key k hashes "a=1&b=2&key=k". A
        // null value appears as "null", and a null key throws.
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(data).entrySet()) {
            if (entry.getKey().equals("sign")) {
                continue;
            }
            // No '&' is put before the first field; an empty map gives "&key=k".
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
        }
        text.append("&key=").append(key);
        return StringUtils.MD5(text.toString());
    }
}
