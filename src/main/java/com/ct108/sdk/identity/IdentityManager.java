/*
 * Tracks the SDK's login state in one process-wide instance. signIn relays the login proxy's
 * answer to the caller and remembers the user it returned; getAnsweredUserId lets a later step
 * confirm a token against that answer; signInUser stores the profile and marks the user signed in;
 * signOut clears all of it.
 */
package com.ct108.sdk.identity;

import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.profile.UserProfile;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import org.json.JSONObject;

/**
 * 登录身份：向登录代理校验渠道会话，保存已登录的用户
 */
public class IdentityManager {
    private static IdentityManager instance = new IdentityManager();

    private boolean signedIn = false;
    /** 登录代理最近一次成功应答的用户（Data：userid、name、token） */
    private JSONObject answeredUser;

    private IdentityManager() {
    }

    public static IdentityManager getInstance() {
        return instance;
    }

    /**
     * 登录代理校验：GET sdk地址 + url；成功应答中的用户先记下，供随后的平台登录使用
     */
    public void signIn(String url, final BaseListener.Listener<JSONObject> listener) {
        RequestHelper.getInstance().sendGetJsonRequest(null, RequestHelper.getInstance().getSdkBaseUrl() + url,
                new BaseListener.Listener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data, BaseResponse response) {
                        JSONObject user = data == null ? null : data.optJSONObject("Data");
                        // Only a reply with return_code 0 and a Data object replaces the
                        // remembered user; any other reply leaves the previous one in place but
                        // still reaches the listener.
                        if (data != null && data.optInt("return_code", -1) == 0 && user != null) {
                            answeredUser = user;
                        }
                        listener.onSuccess(data, response);
                    }

                    @Override
                    public void onError(int code, Exception e, BaseResponse response) {
                        listener.onError(code, e, response);
                    }
                });
    }

    /**
     * 登录代理为该 token 应答的用户 id，没有时为 -1
     */
    public int getAnsweredUserId(String name, String token) {
        JSONObject user = answeredUser;
        // The token must match, while the name is compared only when given; example: remembered
        // name "a", token "t", userid 7, so ("a","t") and (null,"t") give 7 and ("b","t") gives
        // -1.
        if (user == null || token == null || !token.equals(user.optString("token", null))
                || (name != null && !name.equals(user.optString("name", null)))) {
            return -1;
        }
        return user.optInt("userid", -1);
    }

    /**
     * 用户登录成功：保存资料
     */
    public void signInUser(int userId, String name, String token) {
        ProfileManager.getInstance().setUserProfile(new UserProfile(userId, name, token));
        signedIn = true;
    }

    public void signOut() {
        // Clearing answeredUser as well means getAnsweredUserId returns -1 until the proxy answers
        // again.
        signedIn = false;
        answeredUser = null;
        ProfileManager.getInstance().setUserProfile(null);
    }

    public boolean hasSignedIn() {
        return signedIn;
    }
}
