/*
 * Acts as the single bridge between one channel adapter and the platform. On first use it loads
 * the adapter class named in the channel config and creates the login callback. When the channel
 * reports a successful login, it shows a loading dialog and builds a signed login URL. That URL is
 * built from the adapter's session and user data, app info and device identifiers, then sent
 * through IdentityManager.signIn. The reply goes to pluginLoginCallback, which hides the dialog
 * and either calls Ct108UserSdk.LoginByUserinfo or reports failure to TcyListenerWrapper. A -131
 * reply re-runs the login after five seconds, up to a limit tracked in a static counter. Channel
 * payment results are mapped to listener codes and recorded on the server, using the order number
 * and client id stored earlier by PluginProtocol.startPay.
 */
package com.ct108.plugin;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ct108.plugin.callback.LoginCallback;
import com.ct108.plugin.common.TcyUserInfo;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.JniHelper;
import com.ct108.sdk.R;
import com.ct108.sdk.core.ChannelConfigHelper;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.listener.OnLoginCompletedListener;
import com.ct108.sdk.identity.logic.UserInfoVerifyHelper;
import com.ct108.sdk.identity.logic.UserLoginHelper;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.usercenter.Ct108UserSdk;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.gamecenter.commonutils.utils.JsonUtil;
import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;
import com.uc108.gamecenter.commonutils.utils.StringUtils;
import com.uc108.mobile.mdevicebase.Identification;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 接入层渠道对接器
 */
public class TcyPlugin {
    final public static String TAG = "TCYPLUGIN";
    /**
     * Upper bound for the -131 retry counter; with the <= check in isInvaildSessionRetry the
     * counter can reach 21.
     */
    private final static int maxRetryTimes = 20;
    /**
     * Server return_code that triggers a delayed automatic login retry.
     */
    private final static int invaildSessionCode = -131;
    static TcyPlugin tcyPlugin = null;
    PluginProtocol plugin;
    /**
     * Shared by showLoading and hideLoading; both only touch it on the main thread.
     */
    static Dialog loginLoadingDialog;
    
    /**
     * Static, so the count survives across retries and is reset only when a reply other than -131
     * arrives.
     */
    private static int invaildSessionTimes = 0;
    /**
     * Written by PluginProtocol.startPay through the setters below and read by onChannelPayed.
     */
    String lastPayOrderNo ="";
    String lastClientID = "";

    Hashtable<String, String> params = null;
    /**
     * The first call runs the constructor, which loads the adapter; later calls return the same
     * instance.
     */
    public synchronized static TcyPlugin getInstance() {
        if (tcyPlugin == null) {
            tcyPlugin = new TcyPlugin();
        }
        return tcyPlugin;
    }

     /**支付结果通知
     * 
     *  Parameter
     *  state 渠道支付状态，1 与 4 分别映射为对应结果，其余按失败处理
     */
    public void onChannelPayed(int state,String msg,Hashtable<String, String> params){
    	if(params == null)params = new Hashtable<String, String>();
    	// Maps the channel state to a listener code: 1 becomes 8, 4 becomes 12, and anything else
    	// stays 9. For example, state 3 is reported as 9.
    	int tcyState =9;
    	switch(state){
    	case 1:
    		tcyState =8;
    		break;
    	case 4:
    		tcyState =12;
    		break;
    	}
    	// Copied before the listener runs, so the server record uses the order and client id
    	// current when this method was entered.
    	String orderClientId = lastClientID;
    	String orderNo = lastPayOrderNo;
    	// Any order_no the channel supplied is replaced by the one stored from order creation.
    	params.put("order_no", lastPayOrderNo);
    	TcyListenerWrapper.getInstance().onCallback(tcyState,msg,params);
    	String orderPaywayProxy="";
    	// A channel-supplied proxyName takes priority; otherwise SendPayResultRecord falls back to
    	// the configured pay proxy.
    	if(params.containsKey("proxyName"))
    		orderPaywayProxy = params.get("proxyName");
    	// The server receives the raw channel state, not the mapped listener code.
    	SendPayResultRecord(orderClientId,orderNo,orderPaywayProxy,state,msg);
    }

    /**登录结果通知
     * 
     *  Parameter
     *  state:0 成功，2 取消，其他为失败，msg带回错误信息
     */
    public void onChannelLogined(int state, String msg, Hashtable<String, String> data){
    	// A cancel (2) becomes listener code 3, and any other non-zero state becomes code 2 with
    	// the channel's message. Only 0 continues to server verification.
    	if(state==2){
    		TcyListenerWrapper.getInstance().onCallback(3,"登录取消",data);
    		return;
    	}else if(state!=0){
    		TcyListenerWrapper.getInstance().onCallback(2,msg,data);
    		return;
    	}
    	
    	// The dialog stays up until pluginLoginCallback hides it; a -131 retry returns before
    	// that, so the same dialog remains visible across retries.
    	showLoading();
        int gameid = plugin.pluginContext.getGameId();
        String url = getLoginUrl(gameid);
        IdentityManager.getInstance().signIn(url, new BaseListener.Listener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject data, BaseResponse baseResponse) {

                try {
                    // getInt throws when return_code is missing, which lands in the catch below as
                    // result 4.
                    int return_code = data.getInt("return_code");
                    String msg = JsonUtil.getString(data, "message");
                    
                    //-131 校验重试
                    if(isInvaildSessionRetry(return_code))
                    	return;
                    
                    invaildSessionTimes = 0;
                    if (return_code != 0) {
                        // Result 1 is turned into listener code 2 by pluginLoginCallback.
                        sloginCallback.OnActionResult(1, msg, null);
                    } else {
                        // The "Data" object supplies the name and token used by
                        // pluginLoginCallback.
                        JSONObject jsonData = JsonUtil.getObject(data, "Data");
                        Hashtable<String, String> tableData = JsonUtil.converToHashTable(jsonData);
                        sloginCallback.OnActionResult(0, msg,
                                tableData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure, including a missing field, is reported as 4.
                    sloginCallback.OnActionResult(4,
                            StringUtil.getString(R.string.REQUEST_DATA_PARSE_EXCEPTION), null);
                }
            }

            @Override
            public void onError(int statusCode, Exception e, BaseResponse baseResponse) {
                // The HTTP status code is passed through as the result, so pluginLoginCallback
                // treats it as a failure only when it is non-zero.
                sloginCallback.OnActionResult(statusCode, StringUtil.getString(R.string.REQUEST_FAILED),
                        null);
            }
        });
    }
    
    /**
     * Returns true only when a retry was scheduled; this requires return_code -131, a non-zero
     * configured retry count and a counter still at 20 or below.
     */
    private static boolean isInvaildSessionRetry(int return_code){
    	boolean isAutoRetry = false;
		if(return_code == invaildSessionCode){
			int rtc = ChannelConfigHelper.getInstance().getRetryLoginTimes();
			// The configured retry count is only checked against zero; the cap itself is
			// maxRetryTimes.
			if(rtc != 0 && invaildSessionTimes<=maxRetryTimes){
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// The timer is cancelled inside its own task so its thread ends after this
						// one run.
						timer.cancel();
						// Runs on the timer thread and repeats the whole verification, reading the
						// session id from the adapter again.
						getInstance().onChannelLogined(0, null, null);
					}
				}, 5000L);
				invaildSessionTimes++;
				isAutoRetry=true;
			}
		}
		return isAutoRetry;
    }
    
    /**
     * YSDK渠道登录
     * @param data
     */
    public void onYSDKChannelLogined(HashMap<String, Object> data){
    	// This path bypasses onChannelLogined and its URL signing, handing the channel data
    	// straight to UserLoginHelper.thirdLogin.
    	UserLoginHelper mUserLoginHelper = new UserLoginHelper(CT108SDKManager.getInstance().getTopContext());
    	mUserLoginHelper.setLoginCompleted(new OnLoginCompletedListener() {
			
			@Override
			public void onLoginCompleted(int errorCode, String message, HashMap<String, Object> data) {
				// Bind info is fetched only after a login that returns error code 0.
				if(errorCode==0)
					UserInfoVerifyHelper.getInstance().obtainThirdBindInfo();
			}
		});
    	mUserLoginHelper.thirdLogin(0, null, data);
    }
    
    
    
    /** 渠道登录校验完成的回调
     */
    static LoginCallback sloginCallback;
  
    /**
     * Every call hides the loading dialog first. A non-zero result, including 4 for parse errors,
     * becomes listener code 2, and only 0 proceeds to the platform login with the name and token.
     */
    private static class pluginLoginCallback implements LoginCallback {
    	PluginProtocol plugin;
    	public pluginLoginCallback(PluginProtocol plugin){
    		this.plugin = plugin;
    	}
        @Override
        public void OnActionResult(int result, String msg, Hashtable<String, String> data) {
        	if (msg != null) {
				Log.d("Ct108SDKLOGIN", "result:" + result + "\t msg:" + msg);
			}
            hideLoading();

            if(result == 4){
            	//数据解析异常
            	TcyListenerWrapper.getInstance().onCallback(2,msg,data);
            	return;
            }else if(result !=0 ){
            	//平台调用失败
            	TcyListenerWrapper.getInstance().onCallback(2,msg,data);
            	return;
            }
            try{
                // An exception here, such as null data, is only printed, so no listener callback
                // follows.
                Ct108UserSdk.LoginByUserinfo(data.get("name"), data.get("token"));
            }catch(Exception e){e.printStackTrace();}
        }
    }
    
    @Deprecated
  	public synchronized TcyUserInfo getUserInfo(){
          TcyUserInfo tcyUserInfo = new TcyUserInfo();
          tcyUserInfo.setUserId(ProfileManager.getInstance().getUserProfile().getUserId());
          tcyUserInfo.setUserName(ProfileManager.getInstance().getUserProfile().getUsername());
          tcyUserInfo.setToken(ProfileManager.getInstance().getUserProfile().getToken());
          return tcyUserInfo;
      }

    /**
     * 通知服务端支付结果
     * Method for sending the result of payment to our server
     * @param orderClientId
     * @param orderNo
     * @param orderPayProxyName
     * @param status
     * @param callbackdata
     */
	private void SendPayResultRecord(String orderClientId, String orderNo, String orderPayProxyName, int status, String callbackdata){
		// An empty or null proxy name falls back to the configured pay proxy.
		String payproxy = TextUtils.isEmpty(orderPayProxyName) ? ChannelConfigHelper.getInstance().getPayProxyName() : orderPayProxyName;
        Map<String, Object> extInfo = new HashMap<String, Object>();
        
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("way_op", payproxy);
        data.put("input_charset","UTF-8");
        data.put("app_client_id",orderClientId);
        data.put("order_no",orderNo);
        data.put("client_pay_status", status);
        data.put("call_back_data", callbackdata);
        // The nonce hashes a random UUID plus the current time, so each report carries a different
        // value.
        data.put("nonce_str", StringUtils.MD5(UUID.randomUUID().toString() + System.currentTimeMillis()));
        for(Map.Entry<String, Object> mapEntry:extInfo.entrySet()){
        	data.put(mapEntry.getKey(), mapEntry.getValue());
        }
        // The server's reply and any error are ignored; the report is fire-and-forget.
        PaymentManager.getInstance().onChannelPayReturn(data, new BaseListener.Listener<Object>() {
 	        @Override
 	    	public void onSuccess(Object response, BaseResponse baseResponse) {
 	    	}
 		    @Override
 	    	public void onError(int errorCode, Exception error, BaseResponse baseResponse) {
 	    	}
 		});
	}
	
	private TcyPlugin() {
        init();
    }
	
    private void init() {

        // The config holds a fully qualified class name. The class needs a public no-argument
        // constructor and must extend PluginProtocol; otherwise the exception is printed and
        // plugin stays null.
        String packageName = ChannelConfigHelper.getInstance().getUserSDKPackage();
        if (!TextUtils.isEmpty(packageName)) {
        	
            try {
                Class<?> ownerClass = Class.forName(packageName);
                
                plugin  = (PluginProtocol) ownerClass.newInstance();
                // The static login callback is replaced each time an adapter is loaded.
                sloginCallback = new pluginLoginCallback(plugin);
                
	          } catch (Exception e) {
	              e.printStackTrace();
	          }
        } else {
            Log.e(TAG, "未设置SDK的Package");
        }
    }
    
    /**
     * 显示登录对话框
     */
    private static void showLoading() {

        // Dialogs must be touched on the main thread. An existing dialog is reused, and if
        // creation failed nothing is shown.
        TcyPluginWrapper.runOnMainThread(new Runnable() {
            @Override
			public void run() {
                if (loginLoadingDialog == null) {
                    loginLoadingDialog = createLoadingDialog();
                }

                if (loginLoadingDialog != null) {
                    loginLoadingDialog.show();
                }
            }
        });
    }

    /**
     * 隐藏登录时的对话框
     */
    private static void hideLoading() {

        TcyPluginWrapper.runOnMainThread(new Runnable() {
            @Override
			public void run() {
                if (loginLoadingDialog != null) {
                    loginLoadingDialog.cancel();
                    // Nulling the field makes the next showLoading build a new dialog against
                    // whatever top context is then current.
                    loginLoadingDialog = null;
                }
            }
        });
    }
    /**
     * 获取等待对话框
     * 
     * @return
     */
    private static Dialog createLoadingDialog() {
        Dialog progress = null;
        try {
            // The style and layout ids are looked up by name at runtime. Any failure is printed
            // and null is returned, which showLoading tolerates.
            int rId = PackageUtilsInCommon.getIdByName(TcyPluginWrapper.getTopContext(), "style",
                    "Ct108DialogTheme");
            LinearLayout progressBarDialogLayout = (LinearLayout) LayoutInflater.from(
                    TcyPluginWrapper.getTopContext()).inflate(
                    PackageUtilsInCommon.getIdByName(TcyPluginWrapper.getTopContext(), "layout",
                            "ct108_common_progressbar"), null);

            progress = new Dialog(TcyPluginWrapper.getTopContext(), rId);
            progress.setContentView(progressBarDialogLayout);
            progress.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }
    public PluginProtocol getPlugin(){
    	return plugin;
    }
    
    /**
     * The result has the form proxyName +
     * ".aspx?code=…&dg=…&appid=…&uin=…&sign=…&name=…&osname=…&hardinfo=…", followed by the channel
     * and adapter extras.
     */
    private String getLoginUrl(int gameid) {
        String code = plugin.getSessionID();
        int dg = CT108SDKManager.getInstance().getAppInfo().getGroupId();
        
        //未配置时默认补成6
        if (dg == 0){
        	dg = 6;
        }
       
        String appid = CT108SDKManager.getInstance().getAppInfo().getAppId();
        String uin = plugin.getUserId();
        // A null user name stays null and is sent as "" below.
        String name = plugin.getUserName();
        // The sign is computed from the raw session id, app id and group before encodeParam
        // changes them, so this must stay ahead of the encoding steps.
        String sign = makeSign(code, appid, dg);
        int osname = CT108SDKManager.getInstance().getAppInfo().getOsName();
        //给0默认补成6
        if (osname == 0) {
            osname = 6;
        }
        
        Identification m_Identification = new Identification(TcyPluginWrapper.getTopContext());
        // mac,androidId,deviceId,imsi,simSerialNumber
        String hardinfo = m_Identification.getMacAddess() + "," + m_Identification.getAndroidId() +
        		"," + m_Identification.getDeviceId() + 
        		"," + m_Identification.getImsi() + 
        		"," + m_Identification.getSimSerialNumber();
        code = encodeParam(code);
        appid = encodeParam(appid);
        uin = encodeParam(uin);
        sign = encodeParam(sign);
        name = encodeParam(name);
        hardinfo = encodeParam(hardinfo);
        String paramStr = String.format(Locale.US,
                "code=%s&dg=%d&appid=%s&uin=%s&sign=%s&name=%s&osname=%d&hardinfo=%s", code, dg,
               appid, uin == null ? "" : uin, sign, name == null ? "" : name,
                osname, hardinfo);
        String channelParams = ChannelConfigHelper.getInstance().getUserParams();
        if (channelParams != null && !TextUtils.isEmpty(channelParams)) {// 空兼容
			// Channel parameters are appended as-is with no separator, so they must start with
			// their own "&".
			paramStr += channelParams;
		}
        String extra = getPlugin().getLoginExtraUrl();
        if(extra != null && !TextUtils.isEmpty(extra)){
        	paramStr += extra;
        }
        
        String proxyName = ChannelConfigHelper.getInstance().getLoginProxyName();
        String url = proxyName + ".aspx?" + paramStr;
        return url;
    }
    private String encodeParam(String param) {
        // A null value stays null. If encoding throws, the unencoded value is returned.
        if (param != null) {
            try {
                param = StringUtils.UrlEncode(param);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return param;
    }
    private String makeSign(String sessionid, String appid,int AgentGroup) {
        // Delegates the login signature entirely to JniHelper.
        return JniHelper.GetLoginSign(sessionid, appid, AgentGroup);
    }
    /**
     * 设置订单号
     * @param orderNo ：支付接口返回的订单号
     */
    public void setLastPayOrder(String orderNo){
    	// Set by PluginProtocol.startPay once the server returns order_no, and read in
    	// onChannelPayed.
    	lastPayOrderNo = orderNo;
    }
    
    public void setLastClientID(String clientID){
    	lastClientID = clientID;
    }
    
    public String getLastClientID(){
    	return lastClientID;
    }
    
    public Hashtable<String, String> getParams() {
		return params;
	}
}
