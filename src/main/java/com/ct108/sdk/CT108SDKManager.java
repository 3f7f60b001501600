/*
 * Loads the JSON settings bundled in assets, exposes them through getters and the Configurator and
 * AppInfo views, and starts the request, DNS, payment and plugin layers from init. Before init the
 * settings are an empty object, so every getter returns its default. init must run first on an
 * Activity, since it stores the application and top contexts that JniHelper, plugins and payment
 * later read. The lifecycle methods forward to whichever PayMethod the PayCenter currently holds.
 */
package com.ct108.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ct108.plugin.ConfigInfo;
import com.ct108.plugin.PluginProtocol;
import com.ct108.plugin.TcyPlugin;
import com.ct108.plugin.TcyPluginWrapper;
import com.ct108.sdk.core.ChannelConfigHelper;
import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;
import com.uc108.gamecenter.commondata.CtGlobalDataCenter;
import com.uc108.gamecenter.commonutils.utils.AliHttpDNSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK入口：init(Activity) 读取配置并启动各模块，生命周期交给进行中的支付方式
 */
public class CT108SDKManager {
    private static final String TAG = "CT108SDKManager";
    /** assets 中的配置文件 */
    public static final String SETTINGS_FILE = "ct108_sdk.json";

    private static CT108SDKManager instance = new CT108SDKManager();

    /**
     * Starts empty and is replaced in init; the Configurator and AppInfo below wrap this first
     * object and are rebuilt in init to wrap the loaded one.
     */
    private JSONObject settings = new JSONObject();
    private Configurator configurator = new Configurator(settings);
    private AppInfo appInfo = new AppInfo(settings);
    private Context applicationContext;

    private CT108SDKManager() {
    }

    public static CT108SDKManager getInstance() {
        return instance;
    }

    /**
     * SDK唯一的启动入口：读配置、配置请求环境、启动httpdns、保存上下文、加载并初始化渠道插件
     */
    public void init(Activity activity) {
        Context appContext = activity.getApplicationContext();
        applicationContext = appContext;
        // Settings must be read before the next steps, since the request environment and the
        // plugin's channel config both come from them.
        settings = readSettings(appContext);
        configurator = new Configurator(settings);
        appInfo = new AppInfo(settings);

        RequestHelper.getInstance().configure(configurator.getEnvironment());
        AliHttpDNSUtils.init(appContext);
        PaymentManager.getInstance().initializeManager(appContext);
        CtGlobalDataCenter.applicationContext = appContext;
        // Set before plugin init so a plugin already finds a top screen when it starts.
        TcyPluginWrapper.setTopContext(activity);

        PluginProtocol plugin = TcyPlugin.getInstance().getPlugin();
        // With no plugin the method stops after logging, so neither plugin init step runs, while
        // the modules configured above stay initialised.
        if (plugin == null) {
            Log.e(TAG, "channel plugin not loaded: " + ChannelConfigHelper.getInstance().getUserSDKPackage());
            return;
        }
        plugin.InitInApplication(appContext);
        // A missing "channel" section gives ConfigInfo null, which it turns into an empty object.
        plugin.InitInActivity(activity, new ConfigInfo(settings.optJSONObject("channel")));
    }

    public void onResume(Activity activity) {
        PayMethod method = PayCenter.getInstance().getPayMethod();
        if (method != null) {
            method.onResume();
        }
    }

    public void onPause(Activity activity) {
        PayMethod method = PayCenter.getInstance().getPayMethod();
        if (method != null) {
            method.onPause();
        }
    }

    public void onDestroy(Activity activity) {
        PayMethod method = PayCenter.getInstance().getPayMethod();
        if (method != null) {
            method.onDestroy();
        }
    }

    private static JSONObject readSettings(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, ending the loop; each chunk of up to 4096 bytes is
            // appended in order.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "unable to read " + SETTINGS_FILE, e);
            return new JSONObject();
        }
    }

    /** 整个配置（payWays 等由各模块自行读取） */
    public JSONObject getSettings() {
        return settings;
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public PluginProtocol getPlugin() {
        return TcyPlugin.getInstance().getPlugin();
    }

    public Context getTopContext() {
        return TcyPluginWrapper.getTopContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * 支付与渠道相关的配置
     */
    public static class Configurator {
        private final JSONObject settings;

        Configurator(JSONObject settings) {
            this.settings = settings;
        }

        /** channel.payProxyName，未配置时为 null */
        public String getPayProxy() {
            // Reads through ChannelConfigHelper, which takes the channel section from the
            // manager's current settings rather than the object this Configurator wraps; an unset
            // name is returned as null.
            String proxy = ChannelConfigHelper.getInstance().getPayProxyName();
            return proxy.isEmpty() ? null : proxy;
        }

        public Map<String, Object> getPayParams() {
            Map<String, Object> params = new HashMap<String, Object>();
            // Each top-level entry of payParams is copied into a new map, and a missing section
            // gives an empty map; example: {"a":1} yields a map holding a -> 1.
            JSONObject json = settings.optJSONObject("payParams");
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.opt(key));
                }
            }
            return params;
        }

        public String getSdkUsing() {
            return settings.optString("sdkUsing", "");
        }

        public JSONObject getChannelInfo() {
            return settings.optJSONObject("channelInfo");
        }

        /** 0 正式 / 1 测试 / 2 预发布 */
        public int getEnvironment() {
            return settings.optInt("environment", RequestHelper.REALASE_URL);
        }
    }

    /**
     * 应用标识
     */
    public static class AppInfo {
        private final JSONObject settings;

        AppInfo(JSONObject settings) {
            this.settings = settings;
        }

        public String getAppId() {
            return settings.optString("appId", "");
        }

        public int getGroupId() {
            return settings.optInt("groupId", 0);
        }

        public int getOsName() {
            return settings.optInt("osName", 0);
        }
    }
}
