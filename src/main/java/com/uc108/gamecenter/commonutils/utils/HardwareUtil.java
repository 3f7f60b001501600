/*
 * Reads device identifiers by building a fresh Identification around the shared application
 * Context on each call.
 */
package com.uc108.gamecenter.commonutils.utils;

import com.uc108.gamecenter.commondata.CtGlobalDataCenter;
import com.uc108.mobile.mdevicebase.Identification;

/**
 * 设备信息工具（使用应用上下文）；取不到时为 ""
 */
public class HardwareUtil {

    public static String getImei() {
        // If applicationContext is still null, the lookup fails inside Identification's try and
        // yields "".
        return new Identification(CtGlobalDataCenter.applicationContext).getDeviceId();
    }

    /** 系统标识：Android ID */
    public static String getSystemId() {
        return new Identification(CtGlobalDataCenter.applicationContext).getAndroidId();
    }
}
