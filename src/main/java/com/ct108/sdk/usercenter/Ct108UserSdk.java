/*
 * Signs a user in from the name and token answered by the login proxy and reports the outcome to
 * the game listener with code 1 or 2.
 */
package com.ct108.sdk.usercenter;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.identity.IdentityManager;

import java.util.Hashtable;

/**
 * 平台用户中心
 */
public class Ct108UserSdk {
    /** 回调游戏的登录结果：1 成功，2 失败，3 取消 */
    public static final int LOGIN_SUCCEEDED = 1;
    public static final int LOGIN_FAILED = 2;

    /**
     * 用登录代理返回的用户名与 token 登录平台，结果告诉游戏（成功时带 userId、userName）
     */
    public static void LoginByUserinfo(String name, String token) {
        int userId = IdentityManager.getInstance().getAnsweredUserId(name, token);
        if (userId < 0) {
            // 不是登录代理应答过的用户
            TcyListenerWrapper.getInstance().onCallback(LOGIN_FAILED, "登录信息无效", null);
            return;
        }
        // Runs only after the id check has passed, so an unknown name/token pair never reaches
        // signInUser.
        IdentityManager.getInstance().signInUser(userId, name, token);
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("userId", String.valueOf(userId));
        // Hashtable rejects null values, so userName is added only when it is present.
        if (name != null) {
            data.put("userName", name);
        }
        TcyListenerWrapper.getInstance().onCallback(LOGIN_SUCCEEDED, "登录成功", data);
    }
}
