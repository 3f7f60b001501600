package example;

import android.app.Activity;
import android.content.Context;

import com.ct108.plugin.ConfigInfo;
import com.ct108.plugin.PluginProtocol;
import com.ct108.plugin.TcyPlugin;
import com.ct108.plugin.callback.LogoutCallback;

import java.util.Hashtable;

/**
 * A channel's plugin as a channel package ships it (its settings name it in channel.userSDKPackage).
 * The channel's own SDK is not here: its sign-in hands back the session below, and its pay screen answers
 * payState (cancelled, 4, unless the caller sets another).
 */
public class ExampleChannelPlugin extends PluginProtocol {
    public String sessionId = "example-session-1";
    public String userId = "9001";
    public String userName = "example player";
    public int payState = 4;
    private ConfigInfo configInfo;

    @Override
    public void InitInActivity(Context context, ConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    @Override
    public void InitInStartActivity(Activity context, ConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    /** The channel signed the player in: its result goes to the platform. */
    @Override
    public void login() {
        TcyPlugin.getInstance().onChannelLogined(0, "", null);
    }

    @Override
    public void logout() {
        sessionId = null;
    }

    /** The platform makes the order, the channel pays it and reports its state. */
    @Override
    public void OnPayOrder(Hashtable<String, String> orderinfo) {
        startPay(orderinfo, (result, msg, data) -> {
            if (result != 0) {
                onCreateTradeFailed(result, msg);
            } else {
                TcyPlugin.getInstance().onChannelPayed(payState, "channel pay", data);
            }
        });
    }

    @Override
    public String getLoginExtraUrl() {
        return configInfo == null ? null : "&channelappid=" + configInfo.get("appId");
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSessionID() {
        return sessionId;
    }

    @Override
    public boolean isLogined() {
        return sessionId != null;
    }

    @Override
    public void waitingForExit(LogoutCallback callback) {
        callback.OnLogoutResult(0, "");
    }

    @Override
    public boolean isMusicEnabled() {
        return true;
    }

    @Override
    public void accountSwitch() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void modifyName() {
    }

    @Override
    public void moreGame() {
    }
}
