/*
 * Checks for a system HTTP proxy through the http.proxyHost property.
 */
package com.uc108.gamecenter.commonutils.utils;

/**
 * 通用工具
 */
public class Utils {

    private Utils() {
    }

    /**
     * 系统是否设置了http代理（Android把系统代理放在http.proxyHost里）
     */
    public static boolean isUseProxy() {
        String proxyHost = System.getProperty("http.proxyHost");
        // A whitespace-only value counts as unset.
        return proxyHost != null && proxyHost.trim().length() > 0;
    }
}
