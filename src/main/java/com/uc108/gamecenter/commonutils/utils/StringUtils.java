/*
 * String helpers for an MD5 hex digest, UTF-8 URL encoding and an IP syntax check. isIp tries
 * IPv4, then IPv6. The IPv6 check strips brackets and the zone, rewrites a dotted tail, then
 * counts hex groups on each side of at most one "::".
 */
package com.uc108.gamecenter.commonutils.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具
 */
public class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * UTF-8字节的MD5，小写十六进制；null返回null
     */
    public static String MD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Each byte yields two hex digits, high nibble first. The & 0x0f undoes sign
                // extension, so byte 0xAB (-85) gives 'a' then 'b'. A 16-byte digest makes 32
                // characters.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 按UTF-8做URL编码；null返回null
     */
    public static String UrlEncode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 是否为IPv4或IPv6地址（IPv6可带[]和%网卡名）
     */
    public static boolean isIp(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return isIPv4(text) || isIPv6(text);
    }

    private static boolean isIPv4(String text) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails
        // instead of passing as four.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            // At most three digits, so parseInt cannot overflow; leading zeros pass, so "010"
            // counts as 10.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIPv6(String text) {
        String s = text;
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        int zone = s.indexOf('%');
        if (zone >= 0) {
            if (zone == s.length() - 1) {
                return false;
            }
            s = s.substring(0, zone);
        }
        if (s.indexOf(':') < 0) {
            return false;
        }
        // 末尾内嵌的IPv4地址按两组计
        int lastColon = s.lastIndexOf(':');
        String tail = s.substring(lastColon + 1);
        if (tail.indexOf('.') >= 0) {
            if (!isIPv4(tail)) {
                return false;
            }
            s = s.substring(0, lastColon + 1) + "0:0";
        }
        int gap = s.indexOf("::");
        if (gap < 0) {
            return countGroups(s) == 8;
        }
        // A second "::" is invalid; ":::" is caught here because another "::" starts at index 1.
        if (s.indexOf("::", gap + 1) >= 0) {
            return false;
        }
        int left = countGroups(s.substring(0, gap));
        int right = countGroups(s.substring(gap + 2));
        // "::" must replace at least one group, so the groups written on both sides total at most
        // 7; "::1" is 0 + 1.
        return left >= 0 && right >= 0 && left + right <= 7;
    }

    /** 冒号分隔的1~4位十六进制组的个数；空串为0，格式不对为-1 */
    private static int countGroups(String s) {
        if (s.isEmpty()) {
            return 0;
        }
        // The -1 limit keeps empty groups, so a stray colon as in "1:" or ":1" yields an empty
        // group and returns -1.
        String[] groups = s.split(":", -1);
        for (String group : groups) {
            if (group.isEmpty() || group.length() > 4) {
                return -1;
            }
            for (int i = 0; i < group.length(); i++) {
                char c = group.charAt(i);
                if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F')) {
                    return -1;
                }
            }
        }
        return groups.length;
    }
}
