/*
 * Shows a single-button quick-pay dialog for the pay way whose id is passed in, with the price,
 * product and description from PayInfo and a link to the full list of pay ways. init() finds the
 * matching PayWayInfo in PayHelper.getPayWaysInfo. Only when that entry and the PayInfo both exist
 * does it fill the view and set initsucceed. show() always displays the dialog, and if init failed
 * it then hands off at once to DialogCommonPay without its backPay button. Results arrive in
 * onPayed; a failure while more than one pay way exists moves the user to DialogCommonPay with
 * backPay shown.
 */
package com.ct108.sdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct108.plugin.TcyListenerWrapper;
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

public class DialogPreivousPay extends DialogBaseLogic implements
		View.OnClickListener, PayCenter.PayResponse {

	private Activity payActivity;
	private LinearLayout paylayout;
	private Dialog dialog;
	private boolean isGotoOtherPayDialog = false;
	private PayWayInfo quickpaywayinfo;
	private int payway;
	/**
	 * True only after init() finds both the requested pay way and a PayInfo; show() checks it.
	 */
	private boolean initsucceed = false;

	public DialogPreivousPay(Activity activity, int payway) {
		super();
		this.payActivity = activity;
		this.payway = payway;
	}

	private void initLayout() {
		int id = PackageUtilsInCommon.getIdByName(payActivity, "layout",
				"ct108_quick_pay_frame");

		paylayout = (LinearLayout) LayoutInflater.from(payActivity).inflate(id,
				null);
		init();
	}

	private void init() {
		ArrayList<PayWayInfo> payWayList = PayHelper.getPayWaysInfo(payActivity);
		// If ids repeat, the last matching entry wins; no match leaves quickpaywayinfo null, and
		// initsucceed stays false.
		for(int i=0;i<payWayList.size();i++){
			PayWayInfo info = payWayList.get(i);
			if(info.getId() == payway){
				quickpaywayinfo = info;
			}
		}
		if(quickpaywayinfo != null){
			PayInfo payInfo = PaymentManager.getInstance().getPayInfo();
			if (payInfo != null) {
				PayUtility.setPayUIInfo(payActivity, paylayout, "ctpay_money",
						"￥" + payInfo.getPrice());
	
				String productName = payInfo.getProductName();
				PayUtility.setPayUIInfo(payActivity, paylayout, "ctpay_tb",
						productName);
	
				// 设置描述数据
				String PayTitle = payInfo.getPayTitle();
				String PayContent = payInfo.getPayContent();
	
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
	
				// The pay button reads the pay way's name with "支付" appended.
				PayUtility.setPayUIInfo(payActivity, paylayout, "paybuttontext",
						quickpaywayinfo.getName() + "支付");
				TextView morePayWays = (TextView) paylayout.findViewById(PackageUtilsInCommon.getIdByName(
						payActivity, "id", "more_payways"));
				morePayWays.setOnClickListener(this);
				paylayout.findViewById(
						PackageUtilsInCommon.getIdByName(payActivity, "id", "back"))
						.setOnClickListener(this);
				paylayout.findViewById(
						PackageUtilsInCommon.getIdByName(payActivity, "id", "paynow"))
						.setOnClickListener(this);
				// With zero or one pay way there is nothing else to switch to, so the more-ways
				// link is hidden.
				if(payWayList.size() <= 1){//如果只有一种支付方式时，则不显示其他支付方式按钮
					morePayWays.setVisibility(View.GONE);
				}
				initsucceed = true;
			}
		}
	}

	@Override
	public void show() {
		initLayout();
		dialog = PayUtility.createAlertDialog(payActivity, paylayout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent keyEvent) {
				if(keyCode == KeyEvent.KEYCODE_BACK && !isGotoOtherPayDialog ){
					close();
				}
				return false;
			}
		});
		dialog.show();
		//如果初始化失败时则跳转到dialogcommonpay
		if(!initsucceed){
			switchToDialogCommonPay(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (PackageUtilsInCommon.getIdByName(payActivity, "id", "back") == v
				.getId()) {
			close();
		}else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"more_payways") == v.getId()) {//切换到其他支付方式界面
			switchToDialogCommonPay(true);
		} else if (PackageUtilsInCommon.getIdByName(payActivity, "id",
				"paynow") == v.getId()) {
			// The pay way is looked up again by id through PayHelper.getQuickPayWayInfo instead of
			// reusing quickpaywayinfo.
			startPay(PayHelper.getQuickPayWayInfo(payActivity,payway));
		}
	}
	
	private void startPay(PayWayInfo info) {
		showLoading(payActivity);
		PayCenter.getInstance().startPayWay(payActivity, info,this);
	}

	/**
	 * 使用UI支付方式做对应的处理
	 */
	public void switchToDialogCommonPay(boolean isQuickPayflag) {
		// Set before close() so the hand-off sends no cancel callback; it is never reset, so this
		// instance never reports a cancel afterwards.
		isGotoOtherPayDialog = true;
		close();
		PayDialogHelper.showCommonDialog(payActivity,isQuickPayflag);
	}

	@Override
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if(!isGotoOtherPayDialog){
			TcyListenerWrapper.getInstance().onCallback(12, "支付取消", null);
		}
	}
	
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onPayed(int result, String msg, HashMap<String, Object> data) {
		hideLoading();
		if (result == 0) {
			// Success dismisses the dialog without the cancel callback.
			closeDialog();
			Ct108Toast.makeText(payActivity, "支付成功",
					Toast.LENGTH_SHORT).show();
		} else {
			// Several pay ways: hand off first, then toast msg. A single pay way leaves this
			// dialog open with the toast.
			if(PayHelper.getPayWaysInfo(payActivity).size() > 1){//如果有多种支付方式时则跳转到其他支付方式界面
				switchToDialogCommonPay(true);
			}
			Ct108Toast.makeText(payActivity, msg, Toast.LENGTH_LONG)
					.show();
		}
	}
}
