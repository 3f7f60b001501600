/*
 * Resolves host names to IP addresses through the Alibaba HttpDNS service and reports calls,
 * outcomes and durations to CtStatistics. init must run first: until it creates the shared static
 * service, lookups with a non-null host return that host name unchanged. Each lookup first passes
 * isParamsAndEnvironmentValid and then queries the service's async API. The CT variants try once,
 * while getIpByHost and getIpsByHost queue the host for pre-resolution and poll until an answer
 * arrives, the retries run out or MAX_TIME passes. On failure the caller gets the host name back
 * and can still connect by name.
 */
package com.uc108.gamecenter.commonutils.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.uc108.mobile.ctstatistics.CtStatistics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * httpdns：阿里域名解析服务器
 */
public class AliHttpDNSUtils {

    //阿里账户的 account id
    private final static String ALUYUN_ID = "YOUR_ALIYUN_ACCOUNT_ID";

    //方法名
    private final static String METHOD_NAME_GET_IPS_BY_HOST_CT = "getIpsByHostCT";
    private final static String METHOD_NAME_GET_IP_BY_HOST_CT = "getIpByHostCT";
    private final static String METHOD_NAME_TRAMSFORM_URL_CT = "transformURLCT";
    private final static String METHOD_NAME_GET_IPS_BY_HOST = "getIpsByHost";
    private final static String METHOD_NAME_GET_IP_BY_HOST = "getIpByHost";
    /**
     * The Ali* names time the raw SDK calls and the pre-resolve call separately from the public
     * methods that wrap them.
     */
    private final static String METHOD_ALI_GET_IPS = "AliGetIpsByHostAsync";
    private final static String METHOD_ALI_GET_IP = "AliGetIpByHostAsync";
    private final static String METHOD_ALI_PRE_RESOLVE = "AliSetPreResolveHosts";

    //在异步获取接口返回空时，最长获取时间为 1 秒
    private final static int MAX_TIME = 1000;

    //返回空的情况最多重试的次数
    private final static int RETRY_TIMES = 20;

    //统计打点前缀
    private final static String PREFIX = "call_";
    //统计打点后缀
    private final static String POSTFIX_SPEND_TIME = "_spendtime";
    private final static String POSTFIX_CALL = "";
    private final static String POSTFIX_EXCEPTION = "_exception";
    private final static String POSTFIX_HOST_IS_NULL = "_host_is_null";
    private final static String POSTFIX_HOST_IS_EMPTY = "_host_is_empty";
    private final static String POSTFIX_HOST_IS_IP = "_host_is_ip";
    private final static String POSTFIX_IS_USE_PROXY = "_useproxy";
    private final static String POSTFIX_RETURN_NULL = "_return_null";
    /**
     * Emitted when a polling lookup gives up because more than MAX_TIME milliseconds have passed.
     */
    private final static String POSTFIX_TIME_MORE_THAN_500MS = "_500";

    /**
     * Created once by init; while it is null, lookups fall back to the host name.
     */
    private static HttpDnsService httpdns;

    /**
     * 初始化 account id，预解析游戏接口域名
     */
    public static void init(Context context){
        // Only the first call creates the service; later calls, even with another Context, do
        // nothing.
        if (httpdns == null){
            httpdns = HttpDns.getService(context, ALUYUN_ID);
            httpdns.setPreResolveAfterNetworkChanged(true);
            setGamePreResolveHosts();
        }
    }

    /**
     * 添加新预解析域名
     */
    public static void addPreResolveHosts(String host){
        if (!TextUtils.isEmpty(host)) {
            ArrayList<String> hostList = new ArrayList<>();
            hostList.add(host);
            addPreResolveHosts(hostList);
        }
    }

    /**
     * Does nothing before init or for a null list; the time spent handing the hosts to the SDK is
     * reported under AliSetPreResolveHosts.
     */
    public static void addPreResolveHosts(ArrayList<String> arrayList) {
        if (httpdns == null || arrayList == null)
            return;
        long startTime = System.currentTimeMillis();
        httpdns.setPreResolveHosts(arrayList);
        onEvent(METHOD_ALI_PRE_RESOLVE, POSTFIX_SPEND_TIME, startTime);
    }

    public static String[] getIpsByHostCT(String hostName) {
        long startTime = System.currentTimeMillis();
        onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_CALL);
        String[] ips = null;
        // A null host yields null here, unlike the invalid-host path below, which returns the host
        // in a one-element array.
        if(hostName == null){
            onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
            onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_HOST_IS_NULL);
        }else {
            if (!isParamsAndEnvironmentValid(hostName, METHOD_NAME_GET_IPS_BY_HOST_CT)) {
                onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_RETURN_NULL);
                return new String[]{hostName};
            }
            // A single query with no retry: a null or empty answer becomes an array holding only
            // the host name.
            ips = aliGetIps(hostName, METHOD_NAME_GET_IPS_BY_HOST_CT);
            onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
            if(ips == null || ips.length == 0){
                onEvent(METHOD_NAME_GET_IPS_BY_HOST_CT, POSTFIX_RETURN_NULL);
                ips = new String[]{hostName};
            }
        }
        return ips ;
    }

    public static String getIpByHostCT(String hostName) {
        long startTime = System.currentTimeMillis();
        onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_CALL);
        String ip = null;
        if(hostName == null){
            onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
            onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_HOST_IS_NULL);
        }else {
            if (!isParamsAndEnvironmentValid(hostName, METHOD_NAME_GET_IP_BY_HOST_CT)) {
                onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_RETURN_NULL);
                return hostName;
            }
            ip = aliGetIp(hostName, METHOD_NAME_GET_IP_BY_HOST_CT);
            onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_SPEND_TIME, startTime);
            // Returns the IP when one is found, otherwise the original host name; the result is
            // null only when the input was null.
            if (ip == null) {
                onEvent(METHOD_NAME_GET_IP_BY_HOST_CT, POSTFIX_RETURN_NULL);
            }
            else
                hostName = ip;
        }
        return hostName;
    }

    public static URL transformURLCT(URL url) throws MalformedURLException {
        onEvent(METHOD_NAME_TRAMSFORM_URL_CT, POSTFIX_CALL);
        if(url == null) {
            onEvent(METHOD_NAME_TRAMSFORM_URL_CT, POSTFIX_HOST_IS_NULL);
            return null;
        }
        String hostName = url.getHost();
        if (hostName == null) {
            onEvent(METHOD_NAME_TRAMSFORM_URL_CT, POSTFIX_HOST_IS_NULL);
        }else {
            String ip = getIpByHostCT(hostName);
            if (ip != null) {
                String ipUrl = url.toString().replaceFirst(hostName, ip);
                url = new URL(ipUrl);
            }
        }
        return url;
    }

    public static String[] getIpsByHost(String hostName) {
        long startTime = System.currentTimeMillis();
        String[] ips = null;
        onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_CALL);

        if(hostName == null){
            onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
            onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_HOST_IS_NULL);
        }else {
            if (!isParamsAndEnvironmentValid(hostName, METHOD_NAME_GET_IPS_BY_HOST)) {
                onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_RETURN_NULL);
                return new String[]{hostName};
            }
            // First query; on a miss the host is queued for pre-resolution so that a later poll
            // can find a result.
            ips = aliGetIps(hostName, METHOD_NAME_GET_IPS_BY_HOST);
            if(ips == null || ips.length == 0) {
                addPreResolveHosts(hostName);
                // Polling stops at the first of three limits: an answer, MAX_TIME elapsed, or
                // RETRY_TIMES passes. Each pass sleeps 50 ms, so 20 passes sleep at least 1000 ms
                // in total and the count and time limits end the loop at about the same point.
                for (int nRetry = 0; nRetry < RETRY_TIMES; nRetry++) {
                    // A pass that starts just under MAX_TIME still sleeps and queries once more,
                    // so the total can exceed MAX_TIME by one sleep plus one query.
                    if (System.currentTimeMillis() - startTime > MAX_TIME) {
                        onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                        onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_TIME_MORE_THAN_500MS);
                        onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_RETURN_NULL);
                        return new String[]{hostName};
                    }
                    waitForRetry();
                    ips = aliGetIps(hostName, METHOD_NAME_GET_IPS_BY_HOST);
                    if(ips != null && ips.length > 0) {
                        onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                        return ips;
                    }
                }
                onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_RETURN_NULL);
                return new String[]{hostName};
            }else {
                onEvent(METHOD_NAME_GET_IPS_BY_HOST, POSTFIX_SPEND_TIME, startTime);
            }
        }
        return ips;
    }

    public static String getIpByHost(String hostName) {
        long startTime = System.currentTimeMillis();
        onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_CALL);
        String ip = null;
        if(hostName == null){
            onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
            onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_HOST_IS_NULL);
        }else {
            if (!isParamsAndEnvironmentValid(hostName, METHOD_NAME_GET_IP_BY_HOST)) {
                onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_RETURN_NULL);
                return hostName;
            }
            ip = aliGetIp(hostName, METHOD_NAME_GET_IP_BY_HOST);
            // Same polling as getIpsByHost, but for a single address only a null answer counts as
            // a miss.
            if(ip == null) {
                addPreResolveHosts(hostName);
                for (int nRetry = 0; nRetry < RETRY_TIMES; nRetry++) {
                    if (System.currentTimeMillis() - startTime > MAX_TIME) {
                        onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                        onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_TIME_MORE_THAN_500MS);
                        onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_RETURN_NULL);
                        return hostName;
                    }
                    waitForRetry();
                    ip = aliGetIp(hostName, METHOD_NAME_GET_IP_BY_HOST);
                    if(ip != null) {
                        onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                        return ip;
                    }
                }
                onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_RETURN_NULL);
                return hostName;
            }else {
                onEvent(METHOD_NAME_GET_IP_BY_HOST, POSTFIX_SPEND_TIME, startTime);
                hostName = ip;
            }
        }
        return hostName;
    }

    private static String[] aliGetIps(String hostName, String methodName){
        String[] ips = null;
        long callAliStartTime = System.currentTimeMillis();
        try {
            // An exception from the SDK is reported under the calling method's name and turned
            // into a null result, which callers treat as a miss.
            ips = httpdns.getIpsByHostAsync(hostName);
        } catch (Exception e) {
            e.printStackTrace();
            onEvent(methodName, POSTFIX_EXCEPTION);
        }
        // SDK time is reported on every call, whether it succeeds or not, under one name shared by
        // all callers.
        onEvent(METHOD_ALI_GET_IPS, POSTFIX_SPEND_TIME, callAliStartTime);
        return ips;
    }

    private static String aliGetIp(String hostName, String methodName){
        String ip = null;
        long callAliStartTime = System.currentTimeMillis();
        try {
            ip = httpdns.getIpByHostAsync(hostName);
        } catch (Exception e) {
            e.printStackTrace();
            onEvent(methodName, POSTFIX_EXCEPTION);
        }
        onEvent(METHOD_ALI_GET_IP, POSTFIX_SPEND_TIME, callAliStartTime);
        return ip;
    }

    /**
     * Returning false sends callers to the host-name fallback. No event is sent when init has not
     * run; an empty host, a host StringUtils.isIp accepts and a proxy reported by Utils.isUseProxy
     * each get their own event, checked in that order.
     */
    private static boolean isParamsAndEnvironmentValid(String hostName, String methodName){
        if (httpdns == null){
            return false;
        }
        if (TextUtils.isEmpty(hostName)){
            onEvent(methodName, POSTFIX_HOST_IS_EMPTY);
            return false;
        }else if (StringUtils.isIp(hostName)){
            onEvent(methodName, POSTFIX_HOST_IS_IP);
            return false;
        }
        if(Utils.isUseProxy()){
            onEvent(methodName, POSTFIX_IS_USE_PROXY);
            return false;
        }
        return true;
    }

    /**
     * Interruption is kept on the thread for the caller; the retry loop still ends by time or by
     * count.
     */
    private static void waitForRetry(){
        try {
            // Fixed pause between polls.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    private static void onEvent(String methodName, String event){
        // -1 marks an event with no duration; the reported time is then 0.
        onEvent(PREFIX + methodName + event, -1);
    }

    private static void onEvent(String methodName, String event, long startTime){
        // Example: getIpByHost with the spend-time postfix yields the code
        // call_getIpByHost_spendtime.
        String eventCode = PREFIX + methodName + event;
        onEvent(eventCode, startTime);
    }

    private static void onEvent(String eventCode, long startTime){
        long spendTime = 0;
        // A startTime of -1 is the no-duration marker, not a timestamp.
        if (startTime != -1) {
            spendTime = System.currentTimeMillis() - startTime;
        }
        CtStatistics.customEvent(eventCode, spendTime, null);
    }

    /**
     * Builds the fixed host list handed to the SDK at init, so these addresses are requested
     * before any lookup asks for them.
     */
    private static void setGamePreResolveHosts(){
        ArrayList<String> preResolveList = new ArrayList<>();
        preResolveList.add("app-host-1.example");
        preResolveList.add("app-host-2.example");
        preResolveList.add("app-host-3.example");
        preResolveList.add("app-host-4.example");
        preResolveList.add("app-host-5.example");
        preResolveList.add("game-host-1.example");
        preResolveList.add("game-host-2.example");
        preResolveList.add("game-host-3.example");
        preResolveList.add("game-host-4.example");
        preResolveList.add("game-host-5.example");
        preResolveList.add("game-host-6.example");
        preResolveList.add("game-host-7.example");
        preResolveList.add("game-host-8.example");
        preResolveList.add("game-host-9.example");
        preResolveList.add("game-host-10.example");
        preResolveList.add("game-host-11.example");
        preResolveList.add("game-host-12.example");
        preResolveList.add("game-host-13.example");
        preResolveList.add("game-host-14.example");
        preResolveList.add("game-host-15.example");
        preResolveList.add("game-host-16.example");
        preResolveList.add("game-host-17.example");
        addPreResolveHosts(preResolveList);
    }

}
