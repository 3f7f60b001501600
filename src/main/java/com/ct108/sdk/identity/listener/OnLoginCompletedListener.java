/*
 * Callback receiving the outcome of a platform login request.
 */
package com.ct108.sdk.identity.listener;

import java.util.HashMap;

/**
 * 登录完成回调：errorCode 0 成功，data 为登录用户信息
 */
public interface OnLoginCompletedListener {

    void onLoginCompleted(int errorCode, String message, HashMap<String, Object> data);
}
