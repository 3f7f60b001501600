/*
 * Builds, signs and sends order-creation and pay-return requests for several payment back ends,
 * and starts the pay dialog flow. A single shared instance holds the current order's PayInfo, the
 * chosen pay way, the card details and a flag that blocks a new order while one is pending.
 * startPayment checks the request and opens a dialog. createOrder and createPluginOrder set the
 * pending flag, map caller keys to server field names, merge configured parameters, sign the
 * request and send it URL-encoded. Mobile pay and mall orders go out as signed JSON posts to other
 * base URLs. onPayReturn reads the stored PayInfo, so setPayInfo must have run first.
 */
package com.ct108.sdk.payment;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.JniHelper;
import com.ct108.sdk.core.ChannelConfigHelper;
import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.core.UserJsonResponse;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.payment.bean.MobileMallOrderInfo;
import com.ct108.sdk.payment.bean.MobilePayOrderInfo;
import com.ct108.sdk.payment.common.PayCardInfo;
import com.ct108.sdk.payment.common.PayHelper;
import com.ct108.sdk.payment.common.PayInfo;
import com.ct108.sdk.payment.common.PayWayInfo;
import com.ct108.sdk.payment.plugin.CreateOrderPlugin;
import com.ct108.sdk.payment.ui.PayDialogHelper;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.uc108.gamecenter.commonutils.utils.HardwareUtil;
import com.uc108.gamecenter.commonutils.utils.JsonUtil;
import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;
import com.uc108.gamecenter.commonutils.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. initializeManager must supply a context before any group-66 order is
 * built, because getDefaultExtargs calls context.getPackageName().
 */
public class PaymentManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static PaymentManager instance = new PaymentManager();

    /**
     * The endpoints from here to CARD_PAY are appended to RequestHelper's payment base URL.
     * PAY_VERIFY_IMAGE is the exception and goes on the verify-image base URL.
     */
    public static final String ENDPOINT_CREATEORDER = "thirdpay/createtrade.aspx";
    public static final String ENDPOINT_PAY_RETURN = "thirdpay/returntrade.aspx";
    public static final String PAY_VERIFY_IMAGE = "verifycode.aspx";
    public static final String CARD_PAY = "/cardpay/chargecard.aspx";

    /**
     * These are appended to the mobile pay base URL and are used by createMobilePayOrder,
     * onPayReturn and getMobileCardPayVerifyImage.
     */
    public static final String ENDPOINT_MOBILE_PAY = "ThirdPay/CreateTrade";
    public static final String ENDPOINT_MOBILE_PAY_RETURN = "ThirdPay/ReturnTrade";

    public static final String ENDPOINT_MOBILE_CARDPAY = "CardPay/Charge";
    public static final String ENDPOINT_MOBILE_CARDPAY_VERIFYCODE = "CardPay/VerifyCode";

    /**
     * Appended to the mobile mall base URL, not the mobile pay one.
     */
    public static final String ENDPOINT_MOBILE_MALL_ORDER = "api/Trade/CreateOrder";

    public static final int MOBILE_MALL_CREATE_ORDER_SUCCESSED = 0;
    public static final int THIRD_PAY_CREATE_ORDER_SUCCESSED = 1;

    public static final int NONCE_STR_MAX_LENGTH = 32;  // 随机数，不长于 32位字符

    public static final String TCYAPP_PAY_CLIENT_ID = "100301";   // 大厅支付标识
    public static final int ANDROID_GAME_OS_FOR_PAY = 1;

    /**
     * way_op values are compared by equality. Either card value sends createOrder to CARD_PAY and
     * sends createMobilePayOrder to ENDPOINT_MOBILE_CARDPAY.
     */
    public static final String WECHAT_WAY_OP = "way_wap_weixin_secure";
    public static final String ALIPAY_WAY_OP = "way_wap_alipay_secure";
    public static final String UNION_WAY_OP = "way_wap_unionbank_secure";
    public static final String CARD_WAY_OP = "way_wap_changtangcardall";
    public static final String OLD_CARD_WAY_OP = "way_wap_gamecardall";

    /**
     * Null until setPayInfo runs, and rebuilt from the caller's map on each call. onPayReturn
     * dereferences it to choose its endpoint.
     */
    private PayInfo payInfo;
    private PayWayInfo payWayInfo;
    /**
     * createMobilePayOrder reads its fields directly for card way ops, so setPayCardInfo must run
     * before such an order.
     */
    private PayCardInfo payCardInfo;
    /**
     * Set to true by createOrder and createPluginOrder once their checks pass. Only
     * setPreOrderUnFinish clears it, and until then checkPayState and startPayment reject every
     * new order.
     */
    private boolean isPreOrderUnFinish = false;

    /**
     * Read only by getDefaultExtargs, through its package name.
     */
    private Context context;

    private PaymentManager() {}

    public void initializeManager(Context context) {
        this.context = context;
    }

    public static PaymentManager getInstance() {
        return instance;
    }

    /**
     * Copies every key of the result's "ext_info" object into map, overwriting any entries with
     * the same keys. If ext_info is absent or JSON null, map is left unchanged. If ext_info is not
     * an object, getJSONObject throws a JSONException to the caller.
     */
    public void parserExtInfo(JSONObject result, HashMap<String, Object> map)
            throws JSONException {
        if (result.has("ext_info") && !result.isNull("ext_info")) {
            JSONObject extinfo = result.getJSONObject("ext_info");
            if (extinfo != null) {
                Iterator<String> iter = extinfo.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, extinfo.get(key));
                }
            }
        }
    }

    /**
     * 支付 检查支付状态
     */
    private boolean checkPayState(Map<String, Object> orderInfo, OldPayJsonResponse listener) {
        // Checks run in a fixed order and only the first failure is reported through onFailed(-1,
        // ...). For example, a signed-out user with an empty map gets only the login message.
        // Returns true only when the user is signed in, orderInfo is non-empty and no order is
        // pending.
        boolean flag = false;
        if (!IdentityManager.getInstance().hasSignedIn()) {
            listener.onFailed(-1, "用户未登录");
        } else if (orderInfo == null || orderInfo.isEmpty()) {
            listener.onFailed(-1, "创建订单参数异常");
        } else if (isPreOrderUnFinish) {
            listener.onFailed(-1, "交易订单还未完成");
        } else
            flag = true;
        return flag;
    }

    /**
     *获取插件所需的订单
     */
    public void createPluginOrder(Map<String, Object> orderInfo, OldPayJsonResponse listener) {

        // 检查支付状态
        if (!checkPayState(orderInfo, listener))
            return;
        // payInfo is replaced only after the state check, so a rejected order leaves the pending
        // order's pay info in place.
        setPayInfo(orderInfo);    // orderInfo初始化到payInfo中去
        // Set before the request is built. Even if a later step returns early, the flag stays true
        // until setPreOrderUnFinish(false) is called.
        isPreOrderUnFinish = true;

        String endpoint = ENDPOINT_CREATEORDER;

        Map<String, Object> userRequest = new HashMap<String, Object>();
        // The configured pay proxy seeds way_op. A caller-supplied Way_Op is copied later and
        // overwrites it.
        if (CT108SDKManager.getInstance().getConfigurator().getPayProxy() != null) {
            String payProxy = CT108SDKManager.getInstance().getConfigurator().getPayProxy();
            userRequest.put("way_op", payProxy);
        }

        // buildOrderInfo copies a field only when the caller's key exists, so a missing key leaves
        // the server field out entirely. Here Product_Id maps to store_product_id, while
        // createOrder maps it to buy_props_id.
        buildOrderInfo(userRequest, orderInfo, "Role_Id", "user_id");
        buildOrderInfo(userRequest, orderInfo, "Product_Price", "price");
        buildOrderInfo(userRequest, orderInfo, "Product_Id", "store_product_id");
        buildOrderInfo(userRequest, orderInfo, "Role_Name", "user_name");
        buildOrderInfo(userRequest, orderInfo, "Client_Id", "app_client_id");
        buildOrderInfo(userRequest, orderInfo, "Game_Id", "game_id");
        buildOrderInfo(userRequest, orderInfo, "Channel_Id", "client_channel_id");

        // When the caller gives no Exchange_Id, exchange_id defaults to the integer 1.
        if (orderInfo.containsKey("Exchange_Id")) {
            buildOrderInfo(userRequest, orderInfo, "Exchange_Id", "exchange_id");
        } else {
            userRequest.put("exchange_id", 1);
        }
        buildOrderInfo(userRequest, orderInfo, "Out_Order_No", "out_order_no");

        // Device identifiers are added on every call, whatever the caller passed.
        userRequest.put("mac_address", JniHelper.GetHardId());
        userRequest.put("imei", HardwareUtil.getImei());
        userRequest.put("system_id", HardwareUtil.getSystemId());
        userRequest.put("input_charset", "UTF-8");

        // op falls back to a fixed literal when the caller omits OP.
        if (orderInfo.containsKey("OP"))
            buildOrderInfo(userRequest, orderInfo, "OP", "op");
        else
            userRequest.put("op", "tcy_wap_create_tctb");

        if (orderInfo.containsKey("Way_Op"))
            buildOrderInfo(userRequest, orderInfo, "Way_Op", "way_op");
        if (orderInfo.containsKey("Way_Version_No"))
            buildOrderInfo(userRequest, orderInfo, "Way_Version_No", "way_version_no");

        if (orderInfo.containsKey("through_data")) {
            try {
                // through_data arrives URL-encoded and is decoded before signing. On failure this
                // method reports through onError, not onFailed, and nothing is sent.
                userRequest.put("through_data", URLDecoder.decode(orderInfo.get("through_data").toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                SDKLogger.warn("unable to handle 'through_data'");
                listener.onError(-1, new Exception("创建订单参数异常"), null);
                return;

            }
        }

        // msdk 渠道不传入 partner_app_id
        if (!CT108SDKManager.getInstance().getConfigurator().getSdkUsing().equals("msdk")) {
            // partner_app_id is added only for a non-null, non-empty channel app id, and only when
            // the SDK in use is not "msdk".
            String appId = ChannelConfigHelper.getInstance().getAppId();
            if (appId != null && !appId.equals("")){
                userRequest.put("partner_app_id", appId);
            }
        }

        // Channel payparams are merged in as strings and can overwrite any key set above,
        // including way_op or op.
        getPayParamsHashtable(userRequest);

        // Stays "" when the caller gives no ext_args. getDefaultExtargs then builds a fresh JSON
        // object instead of parsing one.
        String extraArg = "";
        if (orderInfo.containsKey("ext_args")) {
            try {
                extraArg = URLDecoder.decode(orderInfo.get("ext_args").toString(), "utf-8");
                userRequest.put("ext_args", extraArg);
            } catch (UnsupportedEncodingException e) {
                SDKLogger.warn("unable to handle 'ext_args'");
                listener.onFailed(-1, "创建订单参数异常");
                return;
            }
        }

        // For group id 66, ext_args is replaced with the default-augmented JSON unless Client_Id
        // equals TCYAPP_PAY_CLIENT_ID. For example, with no ext_args and a package other than the
        // one checked in getDefaultExtargs, it becomes an object holding platform_app_client_id
        // "100100" and platform_cooperate_way_id "100001".
        if(CT108SDKManager.getInstance().getAppInfo().getGroupId() == 66) {
            if (orderInfo.containsKey("Client_Id")
                    && orderInfo.get("Client_Id").toString().equals(TCYAPP_PAY_CLIENT_ID)) {
                // do nothing
            } else {
                userRequest.put("ext_args", getDefaultExtargs(context, extraArg));
            }
        }

        userRequest.put("app_version_no", PackageUtilsInCommon.getVersionName());
        // The nonce is the MD5 of a random UUID joined with the current millisecond time, so each
        // request carries a fresh value.
        userRequest.put("nonce_str", StringUtils.MD5(UUID.randomUUID().toString() + System.currentTimeMillis()));   // 订单随机数

        // Configurator pay params are applied after the order fields and override any of them with
        // the same key. Here each value is converted to a String.
        if (CT108SDKManager.getInstance().getConfigurator().getPayParams() != null) {
            Map<String, Object> paymentMap = CT108SDKManager.getInstance().getConfigurator().getPayParams();
            Set<String> keys = paymentMap.keySet();
            for (String key : keys) {
                userRequest.put(key, paymentMap.get(key).toString());
            }
        }

        // Plugin extra parameters are merged last, so they win over every earlier value with the
        // same key.
        if (CT108SDKManager.getInstance().getPlugin().getPayExtraUrl() != null) {
            Map<String, String> paymentMap = CT108SDKManager.getInstance().getPlugin().getPayExtraUrl();
            Set<String> keys = paymentMap.keySet();
            for (String key : keys) {
                userRequest.put(key, paymentMap.get(key));
            }
        }

        // The signature covers every field put so far. It must stay the last put, because a field
        // added after it would sit outside the signature.
        userRequest.put("sign", StringUtil.signedPaymentUrl(userRequest));
        String url = RequestHelper.getInstance().getPaymentBaseUrl() + endpoint;


        try {
            // Only an encoding failure is caught here. The pending flag stays set in that case
            // too.
            RequestHelper.getInstance().sendPriorityURLEncodedRequest(userRequest, url, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onFailed(-1, "创建订单失败");
        }
    }

    /**
     *获取支付所需的订单
     */
    public void createOrder(Map<String, Object> orderInfo, OldPayJsonResponse listener) {

        // 检查支付状态
        if (!checkPayState(orderInfo, listener))
            return;
        // 正在支付
        isPreOrderUnFinish = true;

        // Starts as the legacy create-trade endpoint and switches to CARD_PAY for either card way
        // op.
        String endpoint = ENDPOINT_CREATEORDER;

        Map<String, Object> userRequest = new HashMap<String, Object>();
        buildOrderInfo(userRequest, orderInfo, "Role_Id", "user_id");
        buildOrderInfo(userRequest, orderInfo, "Product_Price", "price");
        // In this path Product_Id maps to buy_props_id rather than store_product_id.
        buildOrderInfo(userRequest, orderInfo, "Product_Id", "buy_props_id");
        buildOrderInfo(userRequest, orderInfo, "Role_Name", "user_name");
        buildOrderInfo(userRequest, orderInfo, "Client_Id", "app_client_id");
        buildOrderInfo(userRequest, orderInfo, "Game_Id", "game_id");
        buildOrderInfo(userRequest, orderInfo, "Channel_Id", "client_channel_id");

        if (orderInfo.containsKey("Exchange_Id")) {
            buildOrderInfo(userRequest, orderInfo, "Exchange_Id", "exchange_id");
        } else {
            userRequest.put("exchange_id", 1);
        }
        buildOrderInfo(userRequest, orderInfo, "Out_Order_No", "out_order_no");

        userRequest.put("mac_address", JniHelper.GetHardId());
        userRequest.put("imei", HardwareUtil.getImei());
        userRequest.put("system_id", HardwareUtil.getSystemId());
        userRequest.put("input_charset", "UTF-8");

        if (orderInfo.containsKey("OP"))
            buildOrderInfo(userRequest, orderInfo, "OP", "op");
        else
            userRequest.put("op", "tcy_wap_create_tctb");

        // Routing uses the caller's Way_Op only. Unlike createPluginOrder, no pay proxy is applied
        // here.
        if (orderInfo.containsKey("Way_Op")) {
            String way_op = orderInfo.get("Way_Op").toString();
            if (way_op.equals(CARD_WAY_OP) || way_op.equals(OLD_CARD_WAY_OP)) {
                endpoint = CARD_PAY;
            }

            buildOrderInfo(userRequest, orderInfo, "Way_Op", "way_op");
        }
        if (orderInfo.containsKey("Way_Version_No"))
            buildOrderInfo(userRequest, orderInfo, "Way_Version_No", "way_version_no");

        // Card number, password and verify-code fields are passed through as given.
        // createMobilePayOrder, by contrast, hashes the password with MD5.
        if (orderInfo.containsKey("card_no"))
            buildOrderInfo(userRequest, orderInfo, "card_no", "card_no");
        if (orderInfo.containsKey("card_pwd"))
            buildOrderInfo(userRequest, orderInfo, "card_pwd", "card_pwd");

        if (orderInfo.containsKey("verify_code_key"))
            buildOrderInfo(userRequest, orderInfo, "verify_code_key", "verify_code_key");
        if (orderInfo.containsKey("verify_code"))
            buildOrderInfo(userRequest, orderInfo, "verify_code", "verify_code");

        if (orderInfo.containsKey("through_data")) {
            try {
                userRequest.put("through_data", URLDecoder.decode(orderInfo.get("through_data").toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                SDKLogger.warn("unable to handle 'through_data'");
                // Reported through onFailed here, unlike createPluginOrder, which uses onError for
                // the same failure.
                listener.onFailed(-1, "创建订单参数异常");
                return;

            }
        }

        String extraArg = "";
        if (orderInfo.containsKey("ext_args")) {
            try {
                extraArg = URLDecoder.decode(orderInfo.get("ext_args").toString(), "utf-8");
                userRequest.put("ext_args", extraArg);
            } catch (UnsupportedEncodingException e) {
                SDKLogger.warn("unable to handle 'ext_args'");
                listener.onFailed(-1, "创建订单参数异常");
                return;
            }
        }

        // Same group-66 rule as createPluginOrder: ext_args is rebuilt unless Client_Id equals
        // TCYAPP_PAY_CLIENT_ID.
        if(CT108SDKManager.getInstance().getAppInfo().getGroupId() == 66 )
        {
            if (orderInfo.containsKey("Client_Id")
                    && orderInfo.get("Client_Id").toString().equals(TCYAPP_PAY_CLIENT_ID)) {
                // do nothing
            } else {
                userRequest.put("ext_args", getDefaultExtargs(context, extraArg));
            }
        }

        userRequest.put("app_version_no", PackageUtilsInCommon.getVersionName());
        // This nonce hashes only a random UUID, with no timestamp added.
        userRequest.put("nonce_str", StringUtils.MD5(UUID.randomUUID().toString()));   // 订单随机数

        // partner_app_id comes only from the caller's map here, not from the channel
        // configuration.
        if (orderInfo.containsKey("partner_app_id"))
            buildOrderInfo(userRequest, orderInfo, "partner_app_id", "partner_app_id");

        if (CT108SDKManager.getInstance().getConfigurator().getPayParams() != null) {
            Map<String, Object> paymentMap = CT108SDKManager.getInstance().getConfigurator().getPayParams();
            Set<String> keys = paymentMap.keySet();
            for (String key : keys) {
                // Configurator values are stored as their original objects here, not converted to
                // String as in createPluginOrder.
                userRequest.put(key, paymentMap.get(key));
            }
        }

        if (CT108SDKManager.getInstance().getPlugin().getPayExtraUrl() != null) {
            Map<String, String> paymentMap = CT108SDKManager.getInstance().getPlugin().getPayExtraUrl();
            Set<String> keys = paymentMap.keySet();
            for (String key : keys) {
                userRequest.put(key, paymentMap.get(key));
            }
        }

        // Signed after all merges, for the same reason as in createPluginOrder.
        userRequest.put("sign", StringUtil.signedPaymentUrl(userRequest));
        String url = RequestHelper.getInstance().getPaymentBaseUrl() + endpoint;

        try {
            RequestHelper.getInstance().sendPriorityURLEncodedRequest(userRequest,
                    url,
                    listener);
        } catch (UnsupportedEncodingException e) {
            SDKLogger.info("创建订单失败:" + e.toString());
            listener.onFailed(-1, "创建订单失败");
        }
    }

    // 创建订单信息，请求移动支付服务器
    public void createMobilePayOrder(MobilePayOrderInfo mobilePayOrderInfo, NewPayJsonResponse listener) {
        // On a channel package the configured pay proxy decides which optional fields and which
        // endpoint are used. Otherwise the order's own way op decides. wayOp must be non-null,
        // since contentEquals is called on it below.
        String wayOp ;
        String endpoint = ENDPOINT_MOBILE_PAY;
        if (ChannelConfigHelper.getInstance().isChannelPackage()) {
            wayOp = CT108SDKManager.getInstance().getConfigurator().getPayProxy();
        } else {
            wayOp = mobilePayOrderInfo.getWayOp();
        }
        Map<String, Object> userRequest = new HashMap<String, Object>();
        // **********************   必填参数 ***********************
        userRequest.put("way_op", mobilePayOrderInfo.getWayOp());
        userRequest.put("app_client_id", mobilePayOrderInfo.getAppClientId());
        userRequest.put("app_version_no", mobilePayOrderInfo.getGameVersionNo());								// 游戏版本
        userRequest.put("client_channel_id", mobilePayOrderInfo.getClientChannelId());	// 应用渠道
        userRequest.put("price", mobilePayOrderInfo.getPrice());									//价格，单位：元
        userRequest.put("user_id", mobilePayOrderInfo.getUserId());							// 游戏用户id
        // **********************   必填参数 ***********************
        userRequest.put("mac_address", JniHelper.GetHardId());								// 设备标识
        userRequest.put("imei", HardwareUtil.getImei());													// 设备唯一标识
        userRequest.put("system_id", HardwareUtil.getSystemId());												// 系统id

        // For group id 66, any client other than TCYAPP_PAY_CLIENT_ID gets the platform keys
        // merged into its ext args. Otherwise the ext args' string form is sent unchanged.
        if(CT108SDKManager.getInstance().getAppInfo().getGroupId() == 66
                && !TCYAPP_PAY_CLIENT_ID.equals(mobilePayOrderInfo.getAppClientId())) {
            userRequest.put("ext_args", getDefaultExtargs(context, mobilePayOrderInfo.getExtArgs().toString()));
        }
        else {
            userRequest.put("ext_args", mobilePayOrderInfo.getExtArgs().toString());        // 支付渠道需要的相应参数 如支付宝直接传：{}
        }

        // *********************  合作方可选用参数 ********************
        userRequest.put("nonce_str", StringUtils.MD5(UUID.randomUUID().toString() + System.currentTimeMillis()));   // 订单随机数
        // 微信支付需要 partner_app_id
        if (WECHAT_WAY_OP.contentEquals(wayOp)) {
            // Added only when wayOp is the WeChat way op.
            userRequest.put("partner_app_id", mobilePayOrderInfo.getPartnerAppId());
        }
        // ********************* 支付宝需要 ********************
        if (ALIPAY_WAY_OP.contentEquals(wayOp)) {
            // Added only when wayOp is the Alipay way op.
            userRequest.put("way_version_no", mobilePayOrderInfo.getWayVertion());
        }
        // ********************* 卡类支付需要 ********************
        if (CARD_WAY_OP.contentEquals(wayOp) || OLD_CARD_WAY_OP.contentEquals(wayOp)) {
            // Card orders switch to ENDPOINT_MOBILE_CARDPAY and read the stored PayCardInfo. The
            // password is sent as its MD5 hash.
            endpoint = ENDPOINT_MOBILE_CARDPAY;
            userRequest.put("card_no", getPayCardInfo().cardNumber);
            userRequest.put("card_pwd", StringUtils.MD5(getPayCardInfo().cardPwd));
            userRequest.put("verify_code", getPayCardInfo().verifyCode);
            userRequest.put("verify_code_key", getPayCardInfo().verifyCodeKey);
        }
        userRequest.put("sign", StringUtil.signedPaymentUrl(userRequest));
        String url = RequestHelper.getInstance().getMobilePayUrl() + endpoint;


        // Sent as a JSON body, unlike the URL-encoded legacy create-order requests.
        RequestHelper.getInstance().sendPriorityPostJsonRequest(JsonUtil.mapToJson(userRequest), url, listener);
    }


    public void createMobileMallOrder(MobileMallOrderInfo mobileMollPayInfo, UserJsonResponse listener) {
        // Decides below whether the packagesdk field is sent.
        String usingSDK = CT108SDKManager.getInstance().getConfigurator().getSdkUsing();
        SDKLogger.info("createMobileMallOrder usingSDK："+usingSDK);
        Map<String,Object> userRequest = new HashMap<String,Object>();

        userRequest.put("gameid",                      mobileMollPayInfo.getGameId());
        userRequest.put("gamecode",                    mobileMollPayInfo.getGameCode());
        userRequest.put("gameos",                      ANDROID_GAME_OS_FOR_PAY);
        userRequest.put("gameversionno",               mobileMollPayInfo.getGameVersionNo());
        userRequest.put("noncestr",                    mobileMollPayInfo.getNonceStr());
        // packagesdk is sent for every SDK except "tcy" and "tcyapp". For example, "msdk" is sent,
        // while "tcyapp" leaves the field out.
        if(!("tcy".contentEquals(usingSDK) || ("tcyapp".contentEquals(usingSDK)))) {
            userRequest.put("packagesdk",                  usingSDK);
        }
        userRequest.put("currencytype",                mobileMollPayInfo.getCurrencyType());
        userRequest.put("currencyvalue",               mobileMollPayInfo.getCurrencyValue());
        userRequest.put("exchangetype",                mobileMollPayInfo.getExchangeType());
        userRequest.put("propsid",                     mobileMollPayInfo.getPropsID());
        userRequest.put("propsvalue",                  mobileMollPayInfo.getPropsValue());
        // The user id comes from the signed-in profile, not from the order object.
        userRequest.put("userid",                      ProfileManager.getInstance().getUserProfile().getUserId());

        // Mall requests use a separate signer from the payment requests.
        userRequest.put("sign",                        StringUtil.signedMobileMollUrl(userRequest));
        String url = RequestHelper.getInstance().getMobileMollUrl() + ENDPOINT_MOBILE_MALL_ORDER;

        RequestHelper.getInstance().sendPriorityPostJsonRequest(JsonUtil.mapToJson(userRequest), url, listener);
    }

    /**
     * GET request to the verify-image base URL, with no parameters.
     */
    public void getPayVerifyImage(final BaseListener.Listener listener) {
        SDKLogger.info("start getVerifyImage request");

        String url = RequestHelper.getInstance().getVerifyImageBaseUrl() + PAY_VERIFY_IMAGE;
        RequestHelper.getInstance().sendPriorityGetJsonRequest(url, listener);
    }

    /**
     * Card-pay verify code for the mobile pay back end.
     */
    public void getMobileCardPayVerifyImage(final BaseListener.Listener listener) {
        SDKLogger.info("start getMobileCardPayVerifyImage request");

        String url = RequestHelper.getInstance().getMobilePayUrl() + ENDPOINT_MOBILE_CARDPAY_VERIFYCODE;
        RequestHelper.getInstance().sendPriorityGetJsonRequest(url, listener);
    }

    /**
     * Copies a fixed set of fields from data. A key missing from data is stored with a null value
     * instead of being left out.
     */
    public void onPayReturn(HashMap<String, Object> data, BaseListener.Listener listener) {
        Map<String, Object> userRequest = new HashMap<String, Object>();
        userRequest.put("way_op", data.get("way_op"));
        userRequest.put("input_charset", "UTF-8");
        userRequest.put("app_client_id", data.get("app_client_id"));
        userRequest.put("order_no", data.get("order_no"));
        userRequest.put("client_pay_status", data.get("client_pay_status"));
        userRequest.put("call_back_data", data.get("call_back_data"));

        Object versionValue = data.get("way_version_no");
        // way_version_no is forwarded only when it is non-null, non-empty and not "0". For
        // example, an Integer 0 becomes "0" and is dropped.
        String versionNo = versionValue == null ? null : versionValue.toString();
        if (versionNo != null && !versionNo.equals("") && !versionNo.equals("0")) {
            userRequest.put("way_version_no", data.get("way_version_no"));
        }

        userRequest.put("nonce_str", data.get("nonce_str"));

        userRequest.put("sign", StringUtil.signedPaymentUrl(userRequest));
        // payInfo must have been set by setPayInfo. Orders created through the third-pay mode
        // report back with a GET to the legacy base URL. Every other mode posts JSON to the mobile
        // pay back end.
        if (payInfo.getCreateOrderMode() == CreateOrderPlugin.CREATE_ORDER_MODE_BY_THIRDPAY) {
            String url = RequestHelper.getInstance().getPaymentBaseUrl() + ENDPOINT_PAY_RETURN;
            RequestHelper.getInstance().sendGetJsonRequest(userRequest, url, listener);
        } else {
            String url = RequestHelper.getInstance().getMobilePayUrl() + ENDPOINT_MOBILE_PAY_RETURN;
            RequestHelper.getInstance().sendPostJsonRequest(JsonUtil.mapToJson(userRequest), url, listener);
        }
    }

    /**
     * Forwards every entry of data unchanged and then signs. A "sign" entry already in data is
     * overwritten by the new signature.
     */
    public void onChannelPayReturn(HashMap<String, Object> data, BaseListener.Listener listener) {
        String endpoint = ENDPOINT_PAY_RETURN;
        Map<String, Object> userRequest = new HashMap<String, Object>();

        Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            userRequest.put(entry.getKey(), entry.getValue());
        }

        userRequest.put("sign", StringUtil.signedPaymentUrl(userRequest));

        String url = RequestHelper.getInstance().getPaymentBaseUrl() + endpoint;
        RequestHelper.getInstance().sendGetJsonRequest(userRequest, url, listener);

    }


    /**
     * Does nothing when either the request or the channel JSON is null. Each payparams value is
     * added as its string form.
     */
    private void getPayParamsHashtable(Map<String, Object> userRequest) {
        if (userRequest == null)
            return;
        JSONObject jsonSdk = ChannelConfigHelper.getInstance().getPayParamsHashtable();

        if (jsonSdk != null) {
            try {
                if (jsonSdk.has("payparams")) {
                    JSONObject payparams = jsonSdk.getJSONObject("payparams");
                    Iterator<String> iter = payparams.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = "";
                        // If reading a single value fails, the key is still added, with the empty
                        // string as its value.
                        try {
                            value = payparams.get(key).toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        userRequest.put(key, value);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 产生默认的支付参数
     */
    private String getDefaultExtargs(Context context, String ext_args) {
        // The cooperate-way id is "100002" for one specific package name and "100001" for every
        // other package.
        String platform_cooperate_way_id = "";
        if (context.getPackageName().equals("com.uc108.mobile.gamecenter")){
            platform_cooperate_way_id = "100002";
        } else {
            platform_cooperate_way_id = "100001";
        }
        try {
            JSONObject ext_argsjson;

            // Null, empty or "{}" input starts a fresh object. Otherwise the input is parsed, and
            // any existing platform keys are overwritten with the values below.
            if (ext_args == null || ext_args.equals("") || ext_args.equals("{}")) {
                ext_argsjson = new JSONObject();
                ext_argsjson.put("platform_app_client_id", "100100");
                ext_argsjson.put("platform_cooperate_way_id", platform_cooperate_way_id);
            } else {
                ext_argsjson = new JSONObject(ext_args);
                ext_argsjson.put("platform_app_client_id", "100100");
                ext_argsjson.put("platform_cooperate_way_id", platform_cooperate_way_id);
            }
            ext_args = ext_argsjson.toString();
        } catch (Exception e) {
            SDKLogger.warn("failed to generate default parameters for TCY Application");
            e.printStackTrace();
        }
        return ext_args;
    }

    /**
     * 支付入口函数，接入时调用
     */
    public void startPayment(Map<String, Object> orderInfo, Context paymentContext) {
        // 判断是否正在支付中
        if (isPreOrderUnFinish) {
            TcyListenerWrapper.getInstance().onCallback(
                    9,
                    "上一订单正在进行中",
                    null);
            return;
        }

        // 参数为空
        if (orderInfo == null) {
            TcyListenerWrapper.getInstance().onCallback(
                    9,
                    "支付参数缺失",
                    null);
            return;
        }

        // 当前未处于gameActivity
        Activity activity;
        try {
            // The cast is the Activity check. A ClassCastException means the caller passed a
            // non-Activity context.
            activity = (Activity) paymentContext;
            PayDialogHelper.initConfiguration(activity);
        } catch (ClassCastException e) {
            TcyListenerWrapper.getInstance().onCallback(
                    9,
                    "当前非游戏Activity",
                    null);
            return;
        }

        // 确定支付方式
        int quickPayWay = 0;
        // 本次支付可能会传入快接 way，即QuickPayWay
        if (orderInfo.containsKey("QuickPayWay")) {
            // QuickPayWay must be numeric. Integer.valueOf throws NumberFormatException on other
            // text, and nothing here catches it. The value stays 0 when the key is absent.
            quickPayWay = Integer.valueOf(orderInfo.get("QuickPayWay").toString());
        }
        // PayHelper maps the quick pay way to a dialog code. Only codes 0, 5, 6 and 7 open a
        // dialog.
        int payWay = PayHelper.chooseDialog(quickPayWay);

        // Stored before any dialog opens, so the dialogs and the later onPayReturn can read this
        // order's PayInfo.
        setPayInfo(orderInfo);

        // 展示dialog
        switch (payWay) {
            case 0:  // 快接
                PayDialogHelper.showQuickPayDialog(activity, quickPayWay);
                break;
            case 5:  // 卡类支付
                PayDialogHelper.showCardPayDialog(activity);
                break;
            case 6:  // 简化dialog
                PayDialogHelper.showPreviousPayDialog(activity);
                break;
            case 7:  // 常规dialog
                PayDialogHelper.showCommonDialog(activity, false);
                break;
            default:
                // Any other code shows a toast and reports failure code 9.
                Ct108Toast.makeText(activity, "您的手机没有可用的支付方式", Toast.LENGTH_SHORT).show();
                TcyListenerWrapper.getInstance().onCallback(
                        9,
                        "支付失败",
                        null);
                break;
        }
    }

    /**
     * Copies the value under the server key only when mapKey is present. A key present with a null
     * value copies null.
     */
    private void buildOrderInfo(Map<String, Object> request, Map<String, Object> map, String mapKey, final String key) {
        if (map.containsKey(mapKey)) {
            request.put(key, map.get(mapKey));
        }
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    /**
     * Replaces, not merges. Every call builds a new PayInfo from the given map.
     */
    public void setPayInfo(Map<String, Object> info) {
        this.payInfo = new PayInfo(info);
    }

    public boolean isPreOrderUnFinish() {
        return isPreOrderUnFinish;
    }

    /**
     * The only way to clear the pending flag. If it is never called with false after an order
     * ends, every later order is rejected.
     */
    public void setPreOrderUnFinish(boolean preOrderUnFinish) {
        isPreOrderUnFinish = preOrderUnFinish;
    }

    public PayWayInfo getPayWayInfo() {
        return payWayInfo;
    }

    public void setPayWayInfo(PayWayInfo payWayInfo) {
        this.payWayInfo = payWayInfo;
    }

    /**
     * Null until setPayCardInfo runs.
     */
    public PayCardInfo getPayCardInfo() {
        return payCardInfo;
    }

    public void setPayCardInfo(PayCardInfo payCardInfo) {
        this.payCardInfo = payCardInfo;
    }
}
