/*
 * Callback reporting the outcome of checking a channel login with the platform.
 */
package com.ct108.plugin.callback;

import java.util.Hashtable;

/**
 * 渠道登录到平台校验完成的回调：result 0 成功，其余失败
 */
public interface LoginCallback {
	void OnActionResult(int result, String msg, Hashtable<String, String> data);
}
