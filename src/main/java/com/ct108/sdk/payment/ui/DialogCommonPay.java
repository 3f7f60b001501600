/*
 * Shows a payment dialog that lists each available pay way as an image button, along with the
 * price, the product name and an optional title and description taken from PaymentManager's
 * current PayInfo. show() inflates a landscape or portrait layout, chosen by
 * PayDialogHelper.isLandScape, and fills it in init(). It then wraps the layout in an alert dialog
 * and hooks the back key. A tapped pay-way button calls PayCenter.startPayWay with this object as
 * the PayResponse, and onPayed hides the loading indicator and toasts the outcome. The
 * isGotoOtherPayDialog flag is shared by the key listener, close() and the two switch methods; it
 * separates a real cancel, reported with callback code 12, from a hand-off to the quick-pay or
 * card-pay dialog.
 */
package com.ct108.sdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.core.ChannelConfigHelper;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayHelper;
import com.ct108.sdk.payment.common.PayInfo;
import com.ct108.sdk.payment.common.PayUtility;
import com.ct108.sdk.payment.common.PayWayInfo;
import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogCommonPay extends DialogBaseLogic implements
		View.OnClickListener, PayCenter.PayResponse {

	private Activity payActivity;
	private LinearLayout paylayout;
	private Dialog dialog;
	private ArrayList<PayWayInfo> payWayList;
	private boolean isLandScape;
	/**
	 * Read only in init(), where it shows or hides the backPay button; that button gets a click
	 * listener either way.
	 */
	private boolean isQuickPayflag = false;// 是否是快速支付做回退时使用
	// flag用于判断是否跳到其他支付的dialog，true时在OnKeyListener处执行onKey方法时不执行close;
	private boolean isGotoOtherPayDialog = false;

	public DialogCommonPay(Activity activity, boolean QuickPayflag) {
		super();
		this.payActivity = activity;
		this.isQuickPayflag = QuickPayflag;
	}

	private void initLayout() {
		int id;
		// Copied from the static PayDialogHelper.isLandScape, which defaults to true, so the
		// landscape layout is used unless PayDialogHelper.initConfiguration has run for a portrait
		// context.
		isLandScape = PayDialogHelper.isLandScape;
		if (isLandScape) {
			id = PackageUtilsInCommon
					.getIdByName(payActivity, "layout", "ct108_pay_frame");
		} else {
			id = PackageUtilsInCommon.getIdByName(payActivity, "layout",
					"ct108_pay_frame_v");
		}

		// Inflated with no parent, then filled by init(), which needs paylayout set.
		paylayout = (LinearLayout) LayoutInflater.from(payActivity).inflate(id,
				null);
		init();
	}

	private void init() {
		PayInfo payInfo = PaymentManager.getInstance().getPayInfo();
		// With no PayInfo the layout keeps its inflated defaults and no click listeners are
		// attached; the back key still closes the dialog through the key listener set in show().
		if (payInfo != null) {
			PayUtility.setPayUIInfo(payActivity, paylayout, "ctpay_money",
					"￥" + payInfo.getPrice());

			String productName = payInfo.getProductName();
			PayUtility.setPayUIInfo(payActivity, paylayout, "ctpay_tb",
					productName);

			// 设置描述数据
			String PayTitle = payInfo.getPayTitle();
			String PayContent = payInfo.getPayContent();

			// A title counts only if it is non-empty and at most 20 by PayHelper.getTextLength;
			// otherwise pay_title keeps its layout text. An unusable content string instead hides
			// pay_content.
			if (PayTitle != null && !PayTitle.equals("")
					&& PayHelper.getTextLength(PayTitle) <= 20) {
				PayUtility
						.setPayUIInfo(payActivity, paylayout, "pay_title", PayTitle);
			}
			if (PayContent != null && !PayContent.equals("")
					&& PayHelper.getTextLength(PayContent) <= 80) {
				PayUtility.setPayUIInfo(payActivity, paylayout, "pay_content",
						PayContent);
			} else {
				paylayout.findViewById(
						PackageUtilsInCommon.getIdByName(payActivity, "id",
								"pay_content")).setVisibility(View.GONE);
			}

			payWayList = PayHelper.getPayWaysInfo(payActivity);
			// 大于2个，并且是竖屏，显示第二行的图标
			if (payWayList.size() > 2 && isLandScape == false) {
				View v = paylayout.findViewById(PackageUtilsInCommon
						.getIdByName(payActivity, "id", "secondrow"));
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}

			ImageButton iButton;
			PayWayInfo info;
			int id;
			int drawableid;
			// Button i is found by the name "payway_" + i and gets the drawable "ct108_button_" +
			// the way's id, so an entry at index 1 with id 5 uses payway_1 and ct108_button_5.
			// onClick maps payway_0 to payway_3 back to the same list indices.
			for (int i = 0; i < payWayList.size(); i++) {
				info = payWayList.get(i);

				id = PackageUtilsInCommon.getIdByName(payActivity, "id",
						"payway_" + i);

				iButton = (ImageButton) paylayout.findViewById(id);
				drawableid = PackageUtilsInCommon.getIdByName(payActivity,
						"drawable", "ct108_button_" + info.getId());
				iButton.setBackgroundDrawable(payActivity.getResources()
						.getDrawable(drawableid));
				iButton.setVisibility(View.VISIBLE);
				iButton.setOnClickListener(this);
			}
			paylayout.findViewById(
					PackageUtilsInCommon.getIdByName(payActivity, "id", "back"))
					.setOnClickListener(this);
			// 快速支付回退时显示返回按钮
			int id_back = PackageUtilsInCommon.getIdByName(payActivity, "id",
					"backPay");
			ImageButton backButton = (ImageButton) paylayout
					.findViewById(id_back);
			// backPay is visible only when this dialog was opened as the fallback from the
			// quick-pay dialog.
			if (isQuickPayflag) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
			}
			backButton.setOnClickListener(this);

			// The card-pay link is shown and wired only when the channel config enables it.
			if (ChannelConfigHelper.getInstance().getshowSwitchToCardPay()) {
				paylayout.findViewById(
						PackageUtilsInCommon.getIdByName(payActivity, "id",
								"gotocardpay")).setVisibility(View.VISIBLE);
				paylayout.findViewById(
						PackageUtilsInCommon.getIdByName(payActivity, "id",
								"gotocardpay")).setOnClickListener(this);
			}
		}
	}

	@Override
	public void show() {
		// The layout is rebuilt on every show(), so the PayInfo and the pay-way list are reread
		// each time.
		initLayout();
		dialog = PayUtility.createAlertDialog(payActivity, paylayout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent keyEvent) {
				// Returning false lets the dialog's default back handling run as well after
				// close().
				if(keyCode == KeyEvent.KEYCODE_BACK && !isGotoOtherPayDialog ){
					close();
				}
				return false;
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by resource name on each click and compared with the clicked view's id.
		if (PackageUtilsInCommon.getIdByName(payActivity, "id", "back") == v
				.getId()) {
			close();
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"payway_0") == v.getId()) {
			startPay(payWayList.get(0));
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"payway_1") == v.getId()) {
			startPay(payWayList.get(1));
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"payway_2") == v.getId()) {
			startPay(payWayList.get(2));
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"payway_3") == v.getId()) {
			startPay(payWayList.get(3));
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"backPay") == v.getId()) {// 切换到以前的dialog_pay
			switchToDialogQuickPay();
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"gotocardpay") == v.getId()) {// 切换到CardPay
			switchToDialogCardPay();
		}
	}

	/**
	 * 切换到dialog_pay
	 */
	private void switchToDialogQuickPay() {
		// This is set before close() so close() skips the cancel callback and the key listener
		// stops closing this dialog after it hands off.
		isGotoOtherPayDialog = true;// 防止点击back键时会触发activity的onKey方法
		close();
		PayDialogHelper.showPreviousPayDialog(payActivity);
	}

	/**
	 * 切换到CardPay
	 */
	private void switchToDialogCardPay() {
		isGotoOtherPayDialog = true;// 防止点击back键时会触发activity的onKey方法
		// Same hand-off order as switchToDialogQuickPay: set the flag, close without the cancel
		// callback, then open DialogCardPay.
		close();
		PayDialogHelper.showCardPayDialog(payActivity);
	}

	/**
	 * Public so that PayDialogHelper.showQuickPayDialog can start a payment without showing the
	 * dialog; the loading indicator stays up until onPayed calls hideLoading.
	 */
	public void startPay(PayWayInfo info) {
		showLoading(payActivity);
		PayCenter.getInstance().startPayWay(payActivity, info, this);
	}

	@Override
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// The cancel callback fires only for a real cancel, not when switching dialogs. It is sent
		// even when the dialog was never shown.
		if (!isGotoOtherPayDialog) {
			TcyListenerWrapper.getInstance().onCallback(
					12, "支付取消", null);
		}
	}
	
	/**
	 * Dismisses without the cancel callback, so a completed payment is not also reported as
	 * cancelled.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onPayed(int result, String msg, HashMap<String, Object> data) {
		hideLoading();
		// Result 0 is success. Any other result leaves the dialog open and toasts msg, so the user
		// can pick another way.
		if (result == 0) {
			closeDialog();
			Ct108Toast.makeText(payActivity, "支付成功",
					Toast.LENGTH_SHORT).show();
		} else {
			Ct108Toast.makeText(payActivity, msg, Toast.LENGTH_LONG).show();
		}
	}

}
