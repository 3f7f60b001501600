/*
 * Decodes a Base64 string into an Android Bitmap in two steps: text to bytes, then bytes to image.
 */
package com.uc108.gamecenter.commonutils.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * 图片工具
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 把 Base64 编码的验证码图片解码为 Bitmap；为空、不是 Base64 或不是图片时返回 null
     */
    public static Bitmap getVerifyImageBitmap(String base64) {
        if (base64 == null || base64.length() == 0) {
            return null;
        }
        byte[] bytes;
        try {
            // Malformed input such as bad padding makes decode throw IllegalArgumentException,
            // which is mapped to null like the other failures.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
