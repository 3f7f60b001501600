/*
 * Reads keys from the "channel" section of the settings held by CT108SDKManager, one getter per
 * key with a fixed default. Every call looks the section up again, so values reflect the settings
 * loaded by init; before init, or without the section, each getter returns its default.
 */
package com.ct108.sdk.core;

import com.ct108.sdk.CT108SDKManager;

import org.json.JSONObject;

/**
 * 渠道配置（配置文件的 "channel" 部分）
 */
public class ChannelConfigHelper {
    private static ChannelConfigHelper only = new ChannelConfigHelper();

    private ChannelConfigHelper() {
    }

    public static ChannelConfigHelper getInstance() {
        return only;
    }

    private JSONObject channel() {
        JSONObject channel = CT108SDKManager.getInstance().getSettings().optJSONObject("channel");
        // A missing section yields a new empty object, so callers never receive null.
        return channel == null ? new JSONObject() : channel;
    }

    /** -131 时是否自动重试登录（0 不重试） */
    public int getRetryLoginTimes() {
        return channel().optInt("retryLoginTimes", 0);
    }

    public String getPayProxyName() {
        return channel().optString("payProxyName", "");
    }

    /** 渠道插件（PluginProtocol 子类）的类名 */
    public String getUserSDKPackage() {
        return channel().optString("userSDKPackage", "");
    }

    /** 登录时追加的参数，需自带开头的 "&" */
    public String getUserParams() {
        return channel().optString("userParams", "");
    }

    public String getLoginProxyName() {
        return channel().optString("loginProxyName", "");
    }

    public String getAppId() {
        return channel().optString("appId", "");
    }

    public boolean isChannelPackage() {
        return channel().optBoolean("isChannelPackage", false);
    }

    /** 渠道配置本身，其中可含 "payparams" */
    public JSONObject getPayParamsHashtable() {
        // Callers receive the whole section, or a new empty object, and must look up "payparams"
        // themselves.
        return channel();
    }

    public String getCreateOrderModeClassName() {
        return channel().optString("createOrderModeClassName", "");
    }

    public boolean getshowSwitchToCardPay() {
        return channel().optBoolean("showSwitchToCardPay", false);
    }
}
