/*
 * Static entry points that choose and open payment dialogs. isLandScape is shared global state
 * read by DialogCommonPay; initConfiguration sets it from the context's current orientation, and
 * until it is called it stays true. showPreviousPayDialog prefers the quick-pay dialog for the pay
 * way stored under "PAYWAY", and showQuickPayDialog starts a payment directly without showing any
 * dialog.
 */
package com.ct108.sdk.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.ct108.sdk.R;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayHelper;
import com.ct108.sdk.payment.common.PaySharedPreferences;
import com.ct108.sdk.payment.common.PayWayInfo;

/**
 * 支付Dialog帮助类
 */
public class PayDialogHelper {

	public static boolean isLandScape = true;

	public static void initConfiguration(Context activity) {
		isLandScape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static void showCommonDialog(Activity activity,boolean isQuickPayflag) {
		new DialogCommonPay(activity,isQuickPayflag).show();
	}

	public static void showPreviousPayDialog(Activity activity) {
		int quickPayWay = PaySharedPreferences.getIntgerValue(activity,"PAYWAY");
		PayWayInfo info = PayHelper.getQuickPayWayInfo(activity,quickPayWay);
		// When PayHelper does not recognise the stored pay way, the full list is shown without a
		// backPay button.
		if (info == null) {
			showCommonDialog(activity,false);
		} else {//如果可使用快速支付时，则默认使用快速支付方式
			new DialogPreivousPay(activity,quickPayWay).show();
		}
	}
	/**
	 * 切换到CardPay
	 */
	public static void showCardPayDialog(Activity activity) {
		new DialogCardPay(activity).show();
	}
	
	/**
	 * 直接使用快速支付方式发起支付
	 */
	public static void showQuickPayDialog(Activity activity,int quickPay) {
		PayWayInfo info;
		// quickPay of zero or below falls back to PayHelper.CUEEENT_QUICK_QUICKPAY_ID.
		if (quickPay > 0) {// 快速支付
			info = PayHelper.getQuickPayWayInfo(activity, quickPay);
		} else {
			info = PayHelper.getQuickPayWayInfo(activity, PayHelper.CUEEENT_QUICK_QUICKPAY_ID);
		}
		if (info == null) {
			Ct108Toast.makeText(activity, R.string.ct108_java_unsupport_pay_toast,
					Toast.LENGTH_SHORT).show();
			// No payment starts, so the pre-order is marked as not unfinished.
			PaymentManager.getInstance().setPreOrderUnFinish(false);
		} else {
			// The DialogCommonPay is never shown: only the loading indicator and the onPayed
			// toasts appear, and on success closeDialog finds no dialog to dismiss.
			new DialogCommonPay(activity,false).startPay(info);
		}
	}

}
