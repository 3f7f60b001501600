/*
 * Defines the base every channel SDK adapter extends: subclasses must implement the login, logout,
 * session, user, exit and payment hooks, while optional hooks default to doing nothing, returning
 * null or returning true. TcyPlugin creates one subclass by reflection, reads the session, user
 * id, user name and extra login parameters from it, and takes the game id from its pluginContext.
 * startPay asks PaymentManager to create an order. It merges the server's ext_info with product
 * and role fields from the current PayInfo, and records the order number and client id on the
 * TcyPlugin singleton for later payment reporting. It reports the outcome through
 * OrderCreateCallback with code 0, -2 or -3.
 */
package com.ct108.plugin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ct108.plugin.callback.LogoutCallback;
import com.ct108.plugin.callback.OrderCreateCallback;
import com.ct108.sdk.R;
import com.ct108.sdk.payment.OldPayJsonResponse;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayInfo;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.gamecenter.commonutils.utils.CollectionUtils;
import com.uc108.gamecenter.commonutils.utils.JsonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class PluginProtocol {
	/**
	 * Each adapter instance gets its own context; TcyPlugin reads the game id from it when it
	 * verifies a channel login.
	 */
	public PluginContext pluginContext  = new PluginContext();
	
	public void  InitInApplication(Context context){}
	public abstract void  InitInActivity(Context context, ConfigInfo configInfo);
	public abstract void  InitInStartActivity(Activity context, ConfigInfo configInfo);
	public void  silentLogin(){}
	public abstract void  login();
	public abstract void  logout();
	
	/**
	 * Map-based variant that does nothing unless a subclass overrides it, unlike the
	 * Hashtable-based OnPayOrder below, which every adapter must implement.
	 */
	public void onPayOrder(Map<String, Object> data){}//同步直购接口
	
	public abstract void OnPayOrder(Hashtable<String, String> orderinfo);
	
	/**
	 * 返回接口
	 * @return 用户名
	 */
	public abstract String getUserName();
	
	/**
	 * 返回接口
	 * @return 用户id
	 */
	public abstract String getUserId();
	
	/**
	 * 账号切换
	 */
	public abstract void accountSwitch();
	
	/**
	 * 销毁
	 */
	public abstract void destroy();
	
	/**
	 * 等待SDK处理退出的逻辑
	 * @param callback
	 */
	public abstract void waitingForExit(LogoutCallback callback);
	
	/**
	 * 返回SDK是否已经登录
	 * @return
	 */
	public abstract boolean isLogined();
	
	/**
	 * 获取sessionid
	 */
	public abstract String getSessionID();
	
	/**
	 * 修改昵称
	 */
	public void modifyNickName(){}
	
	/**
	 * 进入平台
	 */
	public void enterPlatform(){}
	
	/**
	 * 修改密码 
	 */
	public void modifyPassword(){}
	
	/**
	 * 绑定解绑手机 
	 */
	public void bindunbindPhone(){}
	
	/**
	 * 解绑手机
	 */
	public void unbindPhone(){}
	
	
	public void realNameRegister(RealNameRegisterCallback callback){}
	
	public void antiAddictionQuery(AntiQueryCallback callback){}
	
	public abstract void modifyName();
	
	public void modifySex(){}
	
	/**
	 * 获取登录需要的扩展参数
	 */
	public String getLoginExtraUrl(){
		// Null means no extra login parameters. getLoginUrl skips null or empty values and
		// otherwise appends the string with no separator, so an override must supply its own
		// leading "&".
		return null;		
	}
	
	/**
	 * 获取支付需要的扩展参数
	 */
	public HashMap<String, String> getPayExtraUrl(){
		// By default no extra payment parameters are offered.
		return null;		
	}
	
	/**
	 * 开启手机号登录窗口
	 */
	public void openMobileLogin(){}
	
	/**
	 * 修改手机号登录密码
	 */
	public void modifyMobileLogin(){}

	/**
	 * 验证绑定手机号登录密码
	 */
	public void verifybindLogin(){}
	
	public abstract void moreGame();
	//充值失败，平台提示
	public void onCreateTradeFailed(String msg){
		// The toast needs a live top context and a non-empty message, so a null or "" message
		// shows nothing.
		Context c = TcyPluginWrapper.getTopContext();
		if (c != null && msg != null && !msg.equals(""))
			Toast.makeText(c, msg,Toast.LENGTH_LONG).show();
	}
	/**
	 * The error code is dropped; only the message reaches the user.
	 */
	public void onCreateTradeFailed(int errorCode, String msg){
		onCreateTradeFailed(msg);
	}
	
	public interface RealNameRegisterCallback
	{
		public void onCallback();
	}
	
	public interface AntiQueryCallback
	{
		public void onCallback(int code);
	}
	
	/**
	 * Defaults to complete, so adapters without an account-completion step never trigger
	 * completeAccountInfo.
	 */
	public boolean isAccountInfoCompleted(){
		return true;
	}
	
	public void completeAccountInfo(){}
	
	public boolean isNeedToReturnPayResultToServer(){
		return true;//默认平台支付结果返回服务器
	}
	/**
	 * 获取背景音开关状态
	 * @return
	 */
	public abstract boolean isMusicEnabled();
	
	/**
	 * Result codes reaching payCallback: 0 with ext info on success, -2 when the server declines
	 * or the request fails, and -3 when the response cannot be parsed.
	 */
	public void startPay(Hashtable<String, String> data, final OrderCreateCallback payCallback) {
		PaymentManager.getInstance().createPluginOrder(
				CollectionUtils.hashTableToMap(data), new OldPayJsonResponse() {

					@Override
					public void onSucceed(JSONObject jsonObject,
							BaseResponse baseResponse) {
						// The unfinished-order flag is cleared before any parsing, on both the
						// success and failure paths, so a parse error still releases it.
						PaymentManager.getInstance().setPreOrderUnFinish(false);

						try {
							// A response without "data" leaves dataJson null; the next line then
							// throws NullPointerException, which is reported as -3 "数据解析为空".
							JSONObject dataJson = jsonObject
									.optJSONObject("data");
							// A missing result_code counts as 0, and only 1 means the order was
							// created.
							int result_code = dataJson
									.optInt("result_code", 0);
							if (result_code == 1) {
								JSONObject data = JsonUtil.optObject(dataJson,
										"ext_info");
								// extInfo是渠道需要的内容
								HashMap<String, Object> extInfo = JsonUtil
										.jsonObjectToMap(data);
								// An absent or empty ext_info still yields a map, so the order
								// fields below can always be added.
								if (extInfo == null) {
									extInfo = new HashMap<String, Object>();
								}
								Map<String, Object> ipayData = null;
								PayInfo ipayinfo = PaymentManager.getInstance()
										.getPayInfo();
								if (ipayinfo != null) {
									ipayData = ipayinfo.getData();
								}
								// Without a current PayInfo, only order_no is added to the channel
								// data.
								if (ipayData != null) {
									extInfo.put("Product_Id",
											getMapValue(ipayData, "Product_Id"));
									extInfo.put(
											"Product_Name",
											getMapValue(ipayData,
													"Product_Name"));
									extInfo.put(
											"Product_Price",
											getMapValue(ipayData,
													"Product_Price"));
									extInfo.put(
											"Product_Count",
											getMapValue(ipayData,
													"Product_Count"));
									extInfo.put("Role_Id",
											getMapValue(ipayData, "Role_Id"));
									extInfo.put("Role_Name",
											getMapValue(ipayData, "Role_Name"));
									extInfo.put(
											"Role_Balance",
											getMapValue(ipayData,
													"Role_Balance"));
									extInfo.put("App_name",
											getMapValue(ipayData, "App_name"));
									extInfo.put("Client_Id",
											getMapValue(ipayData, "Client_Id"));
									// The client id is kept so onChannelPayed can report it to the
									// server with the payment result.
									TcyPlugin.getInstance().setLastClientID(getMapValue(ipayData, "Client_Id"));
								}
								String orderid = JsonUtil.getString(dataJson,
										"order_no");
								extInfo.put("order_no", orderid);
								// onChannelPayed later sends this order number both to the
								// listener and to the server record.
								TcyPlugin.getInstance().setLastPayOrder(orderid);
								// Every value is turned into a string for the Hashtable handed to
								// the channel.
								payCallback.OnCreateResult(0, "",
										CollectionUtils
												.hashMapObjectToHashTableString(extInfo));
							} else {
								// Create Order Failed
								String result_msg = dataJson
										.optString(
												"result_msg",
												StringUtil
														.getString(R.string.REQUEST_FAILED));
								// The server's result_msg is used when present, otherwise the
								// localized REQUEST_FAILED text.
								payCallback.OnCreateResult(
										-2,
										result_msg, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							payCallback.OnCreateResult(
									-3,
									"数据解析失败", null);
						} catch (NullPointerException e) {
							e.printStackTrace();
							payCallback.OnCreateResult(
									-3,
									"数据解析为空", null);
						}

					}

					@Override
					public void onFailed(int statusCode, String errorMsg) {
						// Network or server failures also clear the flag and report -2 with the
						// transport's message.
						PaymentManager.getInstance().setPreOrderUnFinish(false);
						payCallback.OnCreateResult(
								-2, errorMsg, null);

					}
				});
	}
	
	/**
	 * Every missing case maps to "": a null map, an absent key or a null value. Any other value
	 * goes through toString, so an Integer 6 under "Product_Price" becomes "6".
	 */
	private String getMapValue(Map<String, Object> map,String key){
		if(map == null){
			return "";
		}
		if(map.containsKey(key)){
			Object raw = map.get(key);
			String value = raw == null ? null : raw.toString();
			if(value == null){
				value = "";
			}
			return value;
		}
		return "";
	}

}
