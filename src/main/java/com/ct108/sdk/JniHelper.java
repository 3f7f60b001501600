/*
 * Derives a login signature and a device id as MD5 hashes of concatenated text.
 */
package com.ct108.sdk;

import com.uc108.gamecenter.commonutils.utils.StringUtils;
import com.uc108.mobile.mdevicebase.Identification;

/**
 * 签名与设备标识（原由SDK的native库计算，这里用Java算出同样的值，登录服务端按同一规则校验）
 */
public class JniHelper {

    /**
     * 登录签名：MD5(sessionId + appId + group + loginKey)
     */
    public static String GetLoginSign(String sessionId, String appId, int group) {
        String loginKey = CT108SDKManager.getInstance().getSettings().optString("loginKey", "");
        // The group number is appended as decimal text; example: sessionId "s", appId "a" and
        // group 3 hash "sa3" followed by loginKey.
        return StringUtils.MD5(sessionId + appId + group + loginKey);
    }

    /**
     * 设备标识：MD5(mac + androidId + deviceId)
     */
    public static String GetHardId() {
        // Needs init to have stored the application context first.
        Identification identification = new Identification(CT108SDKManager.getInstance().getApplicationContext());
        return StringUtils.MD5(identification.getMacAddess() + identification.getAndroidId()
                + identification.getDeviceId());
    }
}
