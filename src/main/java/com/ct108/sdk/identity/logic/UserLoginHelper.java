/*
 * Logs a third-party account into the platform. thirdLogin builds query parameters from the
 * channel data, the open id and the type, sends a GET to the OAuth host's thirdlogin endpoint, and
 * on a valid reply stores the user through IdentityManager before reporting. Every outcome,
 * success or failure, goes to the listener set by setLoginCompleted, if one is set.
 */
package com.ct108.sdk.identity.logic;

import android.content.Context;

import com.ct108.sdk.R;
import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.listener.OnLoginCompletedListener;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.gamecenter.commonutils.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方账号登录
 */
public class UserLoginHelper {
    public static final String ENDPOINT_THIRD_LOGIN = "thirdlogin";

    private final Context context;
    private OnLoginCompletedListener loginCompletedListener;

    public UserLoginHelper(Context context) {
        this.context = context;
    }

    public void setLoginCompleted(OnLoginCompletedListener listener) {
        this.loginCompletedListener = listener;
    }

    /**
     * 用第三方账号的数据（openid、token 等）登录平台；成功后保存登录用户，回调 0 与用户信息
     *
     * @param type   第三方类型
     * @param openId 第三方账号 id，为空时只用 data 中的字段
     * @param data   渠道返回的账号数据
     */
    public void thirdLogin(int type, String openId, HashMap<String, Object> data) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Set after copying data, so openid and type override same-named entries in data; example:
        // data {"type":1} with type 2 sends type 2.
        if (openId != null && !openId.isEmpty()) {
            params.put("openid", openId);
        }
        params.put("type", type);
        String url = RequestHelper.getInstance().getOauthHostUrl() + ENDPOINT_THIRD_LOGIN;
        RequestHelper.getInstance().sendGetJsonRequest(params, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer, BaseResponse response) {
                int code = answer.optInt("return_code", -1);
                JSONObject user = answer.optJSONObject("Data");
                // A reply with code 0 but no Data or no userid is reported as -1, so the listener
                // never sees 0 without a user; example: code 0 with an empty Data gives -1 with
                // the reply's message or the parse-error text.
                if (code != 0 || user == null || !user.has("userid")) {
                    completed(code == 0 ? -1 : code, answer.optString("message", text(R.string.REQUEST_DATA_PARSE_EXCEPTION)),
                            null);
                    return;
                }
                // The user is signed in before completed runs, so the listener already finds the
                // profile and login state set.
                IdentityManager.getInstance().signInUser(user.optInt("userid"), user.optString("name", null),
                        user.optString("token", null));
                completed(0, answer.optString("message", ""), JsonUtil.jsonObjectToMap(user));
            }

            @Override
            public void onError(int code, Exception e, BaseResponse response) {
                completed(code, text(R.string.REQUEST_FAILED), null);
            }
        });
    }

    private String text(int resId) {
        // Without a context the text comes from StringUtil instead.
        return context != null ? context.getString(resId) : StringUtil.getString(resId);
    }

    private void completed(int code, String message, HashMap<String, Object> data) {
        if (loginCompletedListener != null) {
            loginCompletedListener.onLoginCompleted(code, message, data);
        }
    }
}
