/*
 * Id, name and token are fixed at construction, and bindInfo can be filled in later;
 * ProfileManager uses userId 0 with a null name and token for the signed-out profile.
 */
package com.ct108.sdk.profile;

import org.json.JSONObject;

/**
 * 登录用户的资料
 */
public class UserProfile {
    private final int userId;
    private final String username;
    private final String token;
    /** 第三方账号的绑定信息（obtainThirdBindInfo 取得，未取得时为 null） */
    private JSONObject bindInfo;

    public UserProfile(int userId, String username, String token) {
        this.userId = userId;
        this.username = username;
        this.token = token;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    /**
     * Null until setBindInfo is called.
     */
    public JSONObject getBindInfo() {
        return bindInfo;
    }

    public void setBindInfo(JSONObject bindInfo) {
        this.bindInfo = bindInfo;
    }
}
