/*
 * Implements the plugin protocol for the platform's own package by delegating to the identity,
 * profile and payment singletons instead of a channel SDK. Both init methods only record the given
 * screen as the top context, which OnPayOrder later hands to the payment manager. Login state
 * comes from IdentityManager, and user name, id and token come from the profile it stores at
 * sign-in.
 */
package com.ct108.plugin;

import android.app.Activity;
import android.content.Context;

import com.ct108.plugin.callback.LogoutCallback;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.profile.ProfileManager;
import com.uc108.gamecenter.commonutils.utils.CollectionUtils;

import java.util.Hashtable;

/**
 * 平台自有包（无渠道）的插件，由配置 channel.userSDKPackage 指定。
 * 用户信息取自平台登录结果，支付走平台支付；需要平台账号界面的接口在这里没有界面可开，保持空实现。
 */
public class PlatformPlugin extends PluginProtocol {

	@Override
	public void InitInActivity(Context context, ConfigInfo configInfo) {
		// 平台包没有渠道SDK要初始化，只把该界面作为对话框与支付的顶层界面
		TcyPluginWrapper.setTopContext(context);
	}

	@Override
	public void InitInStartActivity(Activity context, ConfigInfo configInfo) {
		TcyPluginWrapper.setTopContext(context);
	}

	@Override
	public void login() {
		// 平台登录界面不在本包中
	}

	/**
	 * 退出登录：清除本地的登录用户
	 */
	@Override
	public void logout() {
		// signOut clears the signed-in flag, the answered user and the stored profile, so
		// isLogined and getUserId report no user afterwards.
		IdentityManager.getInstance().signOut();
	}

	@Override
	public void OnPayOrder(Hashtable<String, String> orderinfo) {
		// The context passed on is whichever screen init or a plugin init last stored as the top
		// context.
		PaymentManager.getInstance().startPayment(CollectionUtils.hashTableToMap(orderinfo),
				TcyPluginWrapper.getTopContext());
	}

	@Override
	public String getUserName() {
		return ProfileManager.getInstance().getUserProfile().getUsername();
	}

	/**
	 * 未登录时为 null
	 */
	@Override
	public String getUserId() {
		if (!IdentityManager.getInstance().hasSignedIn())
			return null;
		// Example: a profile whose user id is 12345 yields the text "12345".
		return String.valueOf(ProfileManager.getInstance().getUserProfile().getUserId());
	}

	@Override
	public void accountSwitch() {
		// 切换账号需要平台账号界面
	}

	@Override
	public void destroy() {
		// 平台插件不持有需要释放的资源
	}

	/**
	 * 平台包没有退出前要处理的逻辑，直接允许退出
	 */
	@Override
	public void waitingForExit(LogoutCallback callback) {
		if (callback != null)
			callback.OnLogoutResult(0, "");
	}

	@Override
	public boolean isLogined() {
		return IdentityManager.getInstance().hasSignedIn();
	}

	/**
	 * 平台登录的 token
	 */
	@Override
	public String getSessionID() {
		return ProfileManager.getInstance().getUserProfile().getToken();
	}

	@Override
	public void modifyName() {
		// 修改用户名需要平台账号界面
	}

	@Override
	public void moreGame() {
		// 更多游戏需要平台界面
	}

	@Override
	public boolean isMusicEnabled() {
		return true;
	}
}
