/*
 * Callback a channel plugin calls once its exit handling has finished.
 */
package com.ct108.plugin.callback;

/**
 * 渠道处理完退出逻辑后的回调：result 0 表示可以退出
 */
public interface LogoutCallback {
	void OnLogoutResult(int result, String msg);
}
