/*
 * One static Context shared by the device and package helpers; null until assigned.
 */
package com.uc108.gamecenter.commondata;

import android.content.Context;

/**
 * 全局数据：应用上下文在SDK启动时设置
 */
public class CtGlobalDataCenter {
    public static Context applicationContext;
}
