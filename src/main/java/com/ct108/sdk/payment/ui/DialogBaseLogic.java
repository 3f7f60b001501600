/*
 * Base for the pay dialogs: show and close are left to subclasses, and one loading dialog is
 * shared, held in loadingDialog between showLoading and hideLoading.
 */
package com.ct108.sdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;

import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;

/**
 * 支付对话框的基类：show()/close()，以及支付或联网时的等待框
 */
public abstract class DialogBaseLogic {

	private Dialog loadingDialog;

	public abstract void show();

	public abstract void close();

	/**
	 * 显示等待框（ct108_common_progressbar，Ct108DialogTheme 样式），已显示时不重复创建
	 */
	public void showLoading(Activity activity) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}
		int themeId = PackageUtilsInCommon.getIdByName(activity, "style", "Ct108DialogTheme");
		int layoutId = PackageUtilsInCommon.getIdByName(activity, "layout", "ct108_common_progressbar");
		loadingDialog = new Dialog(activity, themeId);
		loadingDialog.setContentView(layoutId);
		// The back key cannot dismiss it, so every showLoading needs a matching hideLoading.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Cleared so that the next showLoading builds a new dialog.
			loadingDialog = null;
		}
	}
}
