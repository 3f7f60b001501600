/*
 * Fetches bind information for the signed-in user and stores it in that user's profile. When no
 * user is signed in it only logs; otherwise the request sends the profile's user id and token, and
 * a reply is kept only when return_code is 0 with a Data object. Failures are only logged, and no
 * caller is told of the outcome.
 */
package com.ct108.sdk.identity.logic;

import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.profile.UserProfile;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息校验：第三方账号的绑定信息
 */
public class UserInfoVerifyHelper {
    private static UserInfoVerifyHelper instance = new UserInfoVerifyHelper();

    private UserInfoVerifyHelper() {
    }

    public static UserInfoVerifyHelper getInstance() {
        return instance;
    }

    /**
     * 取已登录用户的绑定信息（手机、绑定类型），保存在用户资料中
     */
    public void obtainThirdBindInfo() {
        if (!IdentityManager.getInstance().hasSignedIn()) {
            SDKLogger.warn("obtainThirdBindInfo: no user signed in");
            return;
        }
        // The profile is captured now, so the reply is written to the profile that was current
        // when the request went out.
        final UserProfile profile = ProfileManager.getInstance().getUserProfile();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", profile.getUserId());
        params.put("token", String.valueOf(profile.getToken()));
        RequestHelper.getInstance().sendGetJsonRequest(params, RequestHelper.getInstance().getBindHardInfoUrl(),
                new BaseListener.Listener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject answer, BaseResponse response) {
                        JSONObject bindInfo = answer.optJSONObject("Data");
                        if (answer.optInt("return_code", -1) == 0 && bindInfo != null) {
                            profile.setBindInfo(bindInfo);
                        } else {
                            // Error replies are logged with their message field, while transport
                            // failures are logged with their code.
                            SDKLogger.warn("obtainThirdBindInfo failed: " + answer.optString("message"));
                        }
                    }

                    @Override
                    public void onError(int code, Exception e, BaseResponse response) {
                        SDKLogger.warn("obtainThirdBindInfo failed: " + code);
                    }
                });
    }
}
