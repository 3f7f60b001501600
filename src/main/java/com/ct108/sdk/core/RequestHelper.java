/*
 * Holds one shared set of base URLs for the login, payment, real-name, shop and SDK services, and
 * sends HTTP requests through RequestManager asynchronously, with replies handed back through a
 * JsonListener wrapper. configure(env) must run before the getters, because each URL field stays
 * null until a matching environment code is applied. The plain senders post JSON or issue a GET
 * with a query string built from a map. The priority senders set priority 3, and in the release
 * environment they swap the domain for an IP address from getIpUrl while keeping the domain in a
 * Host header.
 */
package com.ct108.sdk.core;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.payment.UrlEncodingRequest;
import com.cymevo.m.cthttp.RequestManager;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.listener.JsonListener;
import com.cymevo.m.cthttp.request.JsonRequest;
import com.uc108.gamecenter.commonutils.utils.AliHttpDNSUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**Description :
 * 	http请求帮助类
 */
public class RequestHelper {
    /**
     * Environment codes accepted by configure, and compared by getIpUrl against the configurator's
     * environment: 0 release, 1 debug, 2 advance.
     */
    public static final int ADVANCE_URL = 2;
    public static final int DEBUG_URL = 1;
    public static final int REALASE_URL = 0;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static RequestHelper only = new RequestHelper();
    private final String SDK_BASE_URL_DEV = "http://sdk.devplatform.example:1505/";//sdk测试域名
    private final String SDK_BASE_URL_PROD = "http://sdk.platform.example/";//sdk 正式域名

    /**
     * The eight URL fields below are written only by configure and read only by their getters.
     */
    private String oauthHost;
    private String verifyImageBaseUrl;
    private String bindHardInfoUrl;
    private String sdkBaseUrl;
    private String paymentBaseUrl;
    private String realNameConfigUrl;
    private String mobileMollUrl;
    private String mobilePayUrl;

    private final String ADVANCE_BASE_URL_PROD = "http://sdk1.platform.example:2505/";//预发布环境
    private final String DEBUG_REALNAME_CONFIG_URL = "http://rnrconfigapi.devplatform.example:1505/";
    private final String REALASE_REALNAME_CONFIG_URL = "http://rnrconfigapi.platform.example/";
    private final String ADVANCE_REALNAME_CONFIG_URL = "http://rnrconfigapi.platform.example/";
    private final String OAUTH_HOST_URL_DEV = "http://oauthlogin.devaccount.example:1806/";
    private final String OAUTH_HOST_URL_PROD = "http://oauthlogin.account.example/";
    private final String ADVANCE_OAUTH_HOST_URL = "http://oauthlogin.account.example/";
    private final String BIND_HARD_INFO_URL_DEV = "http://user.devaccount.example:1906/mobile/UserBindAuthMobile.aspx";
    private final String BIND_HARD_INFO_URL_PROD = "http://user.account.example/mobile/UserBindAuthMobile.aspx";
    private final String ADVANCE_BIND_HARD_INFO_URL = "http://user.account.example/mobile/UserBindAuthMobile.aspx";
    private final String PAYMENT_BASE_URL_DEV = "http://payproxy.devplatform.example:3091/";//支付测试域名
    private final String PAYMENT_BASE_URL_PROD = "http://payproxy.platform.example/";//支付正式域名
    private final String ADVANCE_PAYMENT_BASE_URL = "http://payproxy.platform.example:2505/";//支付预发布环境
    private final String VERIFY_IMAGE_URL_DEV = "http://payproxy.devplatform.example:3091/";//验证码图片下载
    private final String VERIFY_IMAGE_URL_PROD = "http://payproxy.platform.example/";
    private final String ADVANCE_VERIFY_IMAGE_URL = "http://payproxy.platform.example:2505/";
    private final String DEV_MOBILE_MOLL_URL = "http://gameshopproxy.devplatform.example:1505/";//商城测试域名
    private final String PROD_MOBILE_MOLL_URL = "http://gameshopproxy.platform.example/";//商城正式域名
    private final String ADVANCE_MOBILE_MOLL_URL = "http://gameshopproxy.platform.example:2505/";//商城预发布环境
    private final String DEV_MOBILE_PAY_URL = "http://mobilepayproxy.devplatform.example:1505/";//手机充值代理测试域名
    private final String PROD_MOBILE_PAY_URL = "http://mobilepayproxy.platform.example/";//手机充值代理正式域名
    private final String ADVANCE_MOBILE_PAY_URL = "http://mobilepayproxy.platform.example:2505/";//价充值代理预发布环境

    /**
     * Private so that the only instance is the one in the static field.
     */
    private RequestHelper() {

    }

    public static RequestHelper getInstance() {
        return only;
    }

    /**
     * Each branch overwrites all eight URL fields together. Any code other than 0, 1 or 2 changes
     * nothing, so the fields keep the previous environment's values, or stay null if configure has
     * never succeeded. The advance branch shares the release hosts for real-name config, OAuth and
     * hardware binding, but uses port 2505 hosts for the SDK, payment, verify-image, shop and
     * mobile-pay URLs.
     */
    public void configure(int env) {
        if (env == DEBUG_URL) {
            realNameConfigUrl = DEBUG_REALNAME_CONFIG_URL;
            sdkBaseUrl = SDK_BASE_URL_DEV;
            paymentBaseUrl = PAYMENT_BASE_URL_DEV;
            bindHardInfoUrl = BIND_HARD_INFO_URL_DEV;
            oauthHost = OAUTH_HOST_URL_DEV;
            verifyImageBaseUrl = VERIFY_IMAGE_URL_DEV;
            mobileMollUrl = DEV_MOBILE_MOLL_URL;
            mobilePayUrl = DEV_MOBILE_PAY_URL;
        }
        if (env == REALASE_URL) {
            realNameConfigUrl = REALASE_REALNAME_CONFIG_URL;
            sdkBaseUrl = SDK_BASE_URL_PROD;
            paymentBaseUrl = PAYMENT_BASE_URL_PROD;
            bindHardInfoUrl = BIND_HARD_INFO_URL_PROD;
            oauthHost = OAUTH_HOST_URL_PROD;
            verifyImageBaseUrl = VERIFY_IMAGE_URL_PROD;
            mobileMollUrl = PROD_MOBILE_MOLL_URL;
            mobilePayUrl = PROD_MOBILE_PAY_URL;
        }

        if (env == ADVANCE_URL) {
            realNameConfigUrl = ADVANCE_REALNAME_CONFIG_URL;
            sdkBaseUrl = ADVANCE_BASE_URL_PROD;
            paymentBaseUrl = ADVANCE_PAYMENT_BASE_URL;
            bindHardInfoUrl = ADVANCE_BIND_HARD_INFO_URL;
            oauthHost = ADVANCE_OAUTH_HOST_URL;
            verifyImageBaseUrl = ADVANCE_VERIFY_IMAGE_URL;
            mobileMollUrl = ADVANCE_MOBILE_MOLL_URL;
            mobilePayUrl = ADVANCE_MOBILE_PAY_URL;
        }
    }

    /**
     * 发送priority请求
     *
     * @param jsonObject   请求data部分
     * @param url          请求地址
     * @param baseListener 回调
     */
    public void sendPriorityPostJsonRequest(JSONObject jsonObject, String url, BaseListener.Listener<JSONObject> baseListener) {
        // The caller's listener is wrapped in a JsonListener, the same wrapping every sender here
        // uses.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(baseListener));
        request.setRequestData(jsonObject);
        request.setRequestMethod("POST");
        // Priority 3 is what separates this from sendPostJsonRequest, which sets no priority and
        // leaves the request manager's default in place.
        request.setPriority(3);
        RequestManager.getInstance().sendAsyncRequest(request);
    }


    /**
     * 发送post请求
     *
     * @param jsonObject   请求data部分
     * @param url          请求地址
     * @param baseListener 回调
     */
    public void sendPostJsonRequest(JSONObject jsonObject, String url, BaseListener.Listener<JSONObject> baseListener) {
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(baseListener));
        request.setRequestData(jsonObject);
        request.setRequestMethod("POST");
        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 发送priority urlencoded格式请求
     *
     * @param data         请求参数
     * @param url          请求url
     * @param baseListener 回调
     */
    public void sendPriorityURLEncodedRequest(Map<String, Object> data, String url, BaseListener.Listener<JSONObject> baseListener) throws UnsupportedEncodingException {
        // Only values are URL-encoded as UTF-8; keys go in raw. For example {a:"x y", b:1} becomes
        // "a=x+y&b=1", in the map's iteration order. A null map or a null value throws before any
        // request is made.
        StringBuilder params = new StringBuilder();
        Iterator<String> iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            String value = URLEncoder.encode(data.get(name).toString(), "UTF-8");
            params.append(name + "=" + value);
            if (iterator.hasNext()) {
                params.append("&");
            }
        }
        // The host is read before getIpUrl rewrites the URL, so the Host header carries the domain
        // name and not the IP.
        String host=null;
        try {
            URL urlHost=new URL(url);
            host = urlHost.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // If the lookup fails, the exception is only printed and the original URL is used, so the
        // request is still sent.
        try {
            url=getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UrlEncodingRequest<JSONObject> request = new UrlEncodingRequest<JSONObject>(url, new JsonListener(baseListener));
        request.setRequestData(params.toString());
        request.setRequestMethod("POST");
        // The content type is set explicitly to match the form-encoded body built above.
        request.setContentType("application/x-www-form-urlencoded");
        request.setPriority(3);
        // No Host header is added when the URL could not be parsed.
        if (host!=null){
            request.addRequestHeader("Host",host);
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }


    /**
     * 发送get请求
     *
     * @param data         请求参数
     * @param url          请求url
     * @param baseListener 回调
     */
    public void sendGetJsonRequest(Map<String, Object> data, String url, BaseListener.Listener<JSONObject> baseListener) {
        String param = "";
        try {
            if (data != null) {
                StringBuilder params = new StringBuilder();
                Iterator<String> iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String value = URLEncoder.encode(data.get(name).toString(), "UTF-8");
                    params.append(name + "=" + value);
                    if (iterator.hasNext()) {
                        params.append("&");
                    }
                }
                param = params.toString();
                url=url+"?"+param;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SDKLogger.warn("sendGetJsonRequest failed");
            baseListener.onError(-1003, e, null);
            return;
        }
        // No Host header and no IP rewrite here, unlike the priority GET below.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(baseListener));
        request.setRequestMethod("GET");
        RequestManager.getInstance().sendAsyncRequest(request);

    }

    /**
     * 发送priority的get请求
     *
     * @param url          请求url
     * @param baseListener 回调
     */
    public void sendPriorityGetJsonRequest(String url, BaseListener.Listener<JSONObject> baseListener) {
        // Same host capture and IP rewrite as the priority form post, so both priority paths reach
        // the server by IP with the original Host header.
        String host=null;
        try {
            URL urlHost=new URL(url);
            host = urlHost.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            url=getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(baseListener));
        request.setRequestMethod("GET");
        request.setPriority(3);
        if (host!=null){
            request.addRequestHeader("Host",host);
        }
        RequestManager.getInstance().sendAsyncRequest(request);

    }

    /**
     * 根据url 转换域名地址
     * @param url
     * @return
     * @throws Exception
     */
    public String getIpUrl(String url) throws Exception {
        // 正式环境，使用httpdns,直接访问ip.
        if (CT108SDKManager.getInstance().getConfigurator().getEnvironment()== REALASE_URL){
            URL urlHost=new URL(url);
            String host=urlHost.getHost();
            String ip= AliHttpDNSUtils.getIpByHostCT(host);
            url=url.replaceFirst(host,ip);
        }
        return url;
    }

    /**
     * This getter and those below return null until configure has run with a known environment
     * code.
     */
    public String getSdkBaseUrl() {
        return sdkBaseUrl;
    }

    public String getRealNameConfigUrl() {
        return realNameConfigUrl;
    }

    public String getOauthHostUrl() {
        return oauthHost;
    }

    public String getBindHardInfoUrl() {
        return bindHardInfoUrl;
    }

    public String getPaymentBaseUrl() {
        return paymentBaseUrl;
    }


    public String getVerifyImageBaseUrl() {
        return verifyImageBaseUrl;
    }

    public String getMobileMollUrl() {
        return mobileMollUrl;
    }

    public String getMobilePayUrl() {
        return mobilePayUrl;
    }
}
