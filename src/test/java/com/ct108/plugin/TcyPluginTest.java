/*
 * Checks TcyPlugin's handling of channel login and pay results, with the SDK started and no user
 * signed in before each test. setUp swaps the singleton's channel for an ExampleChannelPlugin, and
 * tearDown restores the shipped channel so other test classes see it unchanged. loginAnswered
 * primes the next login.aspx answer, runs the channel login and waits for the listener; returned
 * waits for the returntrade report of a given order. Tests cover the login request fields, digits
 * under an Arabic locale, cancel and failure codes, the -131 retry rule, YSDK login, and how
 * channel pay states map to listener codes.
 */
package com.ct108.plugin;

import static com.ct108.sdk.SdkTestSupport.callbacks;
import static com.ct108.sdk.SdkTestSupport.lastCallback;
import static com.ct108.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.SdkTestSupport;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.profile.UserProfile;
import com.ct108.stub.server.PlatformServers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import example.ExampleChannelPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TcyPluginTest {
    /**
     * A login answer with return_code -131; while retries are configured, the plugin logs in again
     * instead of failing.
     */
    private static final String INVALID = "{\"return_code\":-131,\"message\":\"invalid session\"}";
    private TcyPlugin tcy;
    private PluginProtocol shipped;
    private ExampleChannelPlugin channel = new ExampleChannelPlugin();

    @Before
    public void setUp() {
        SdkTestSupport.startSdk();
        tcy = TcyPlugin.getInstance();
        IdentityManager.getInstance().signOut();
        // Keeps the shipped channel so tearDown can put it back on the shared singleton.
        shipped = tcy.plugin;
        tcy.plugin = channel;
    }

    @After
    public void tearDown() {
        tcy.plugin = shipped;
    }

    private SdkTestSupport.Callback loginAnswered(String answer) {
        // Clears earlier callbacks so lastCallback is the answer to this login alone; a null
        // answer leaves the server's default reply in place.
        callbacks.clear();
        if (answer != null) {
            PlatformServers.setNextAnswer("login.aspx", answer);
        }
        channel.login();
        waitFor(() -> lastCallback() != null);
        return lastCallback();
    }

    @Test
    public void channelLoginSignsInAtLoginProxy() {
        SdkTestSupport.Callback told = loginAnswered(null);

        Map<String, String> sent = PlatformServers.lastRequest("login.aspx");
        assertTrue(sent.keySet().containsAll(
                java.util.Arrays.asList("code", "dg", "appid", "uin", "sign", "name", "osname", "hardinfo")));
        // The channel's session id is sent as code and its user id as uin.
        assertEquals(channel.sessionId, sent.get("code"));
        assertEquals(channel.userId, sent.get("uin"));
        assertEquals(1, told.code);
        assertEquals(channel.userName, told.data.get("userName"));
        UserProfile user = ProfileManager.getInstance().getUserProfile();
        assertEquals(String.valueOf(user.getUserId()), told.data.get("userId"));
        assertTrue(IdentityManager.getInstance().hasSignedIn());
        // The latest dialog is no longer showing once the login is answered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginRequestKeepsAsciiDigitsInAnArabicLocale() {
        Locale locale = Locale.getDefault();
        // An Arabic default locale would make locale-sensitive number formatting use non-ASCII
        // digits; dg must still be the ASCII group id 6. The finally block restores the locale for
        // the other tests.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals(1, loginAnswered(null).code);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("6", PlatformServers.lastRequest("login.aspx").get("dg"));
    }

    @Test
    public void channelCancelAndFailureNeedNoServer() {
        // Neither call contacts the server: state 2 is told as code 3, and any other failure state
        // is told as code 2 with the channel's message.
        tcy.onChannelLogined(2, "cancel", null);
        assertEquals(3, lastCallback().code);
        tcy.onChannelLogined(7, "denied", null);
        assertEquals(2, lastCallback().code);
        assertEquals("denied", lastCallback().msg);
        assertFalse(IdentityManager.getInstance().hasSignedIn());
    }

    @Test
    public void invalidSessionIsRetriedWhileConfigured() {
        // After the -131 answer the retry gets the default success reply, so exactly one callback
        // with code 1 arrives.
        assertEquals(1, loginAnswered(INVALID).code);
        assertEquals(1, callbacks.size());
    }

    @Test
    public void failedAnswersAreToldAsLoginFailed() throws Exception {
        // An HTML reply and a JSON reply without a code both fail with code 2.
        assertEquals(2, loginAnswered("<html>busy</html>").code);
        assertEquals("数据解析异常", loginAnswered("{\"message\":\"no code\"}").msg);
        assertEquals(2, lastCallback().code);
        // -131 past the 21 retries, then with retries not configured
        Field times = TcyPlugin.class.getDeclaredField("invaildSessionTimes");
        times.setAccessible(true);
        times.setInt(null, 21);
        assertEquals(2, loginAnswered(INVALID).code);
        assertEquals(0, times.getInt(null));
        // With retryLoginTimes 0 in the channel settings, a -131 answer fails at once.
        CT108SDKManager.getInstance().getSettings().getJSONObject("channel").put("retryLoginTimes", 0);
        assertEquals(2, loginAnswered(INVALID).code);
        assertFalse(IdentityManager.getInstance().hasSignedIn());
    }

    @Test
    public void ysdkLoginSignsInAndFetchesBindInfo() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("openid", "ysdk-open-1");
        data.put("accesstoken", "ysdk-token-1");
        // YSDK login sends the openid to thirdlogin, then fetches bind info with the new platform
        // user id; waitFor polls until the profile holds it.
        tcy.onYSDKChannelLogined(data);
        waitFor(() -> ProfileManager.getInstance().getUserProfile().getBindInfo() != null);

        assertEquals("ysdk-open-1", PlatformServers.lastRequest("thirdlogin").get("openid"));
        assertEquals(String.valueOf(ProfileManager.getInstance().getUserProfile().getUserId()),
                PlatformServers.lastRequest("mobile/UserBindAuthMobile.aspx").get("userid"));
    }

    /**
     * Polls until the last returntrade request carries this order number, since the report arrives
     * after the listener has already been told.
     */
    private Map<String, String> returned(String orderNo) {
        waitFor(() -> {
            Map<String, String> sent = PlatformServers.lastRequest("thirdpay/returntrade.aspx");
            return sent != null && orderNo.equals(sent.get("order_no"));
        });
        return PlatformServers.lastRequest("thirdpay/returntrade.aspx");
    }

    @Test
    public void channelPaidIsToldAndReturned() {
        // The order number and client id set here are the ones the pay result is told and reported
        // with.
        tcy.setLastPayOrder("T-1");
        tcy.setLastClientID("C-1");
        tcy.onChannelPayed(1, "paid", null);

        // Channel state 1 is told as code 8 with the order number, and returntrade gets the client
        // id and status 1.
        assertEquals(8, lastCallback().code);
        assertEquals("T-1", lastCallback().data.get("order_no"));
        assertEquals("C-1", returned("T-1").get("app_client_id"));
        assertEquals("1", returned("T-1").get("client_pay_status"));
    }

    @Test
    public void channelStatesMapToPayCodesAndServerGetsRawState() {
        tcy.setLastPayOrder("T-4");
        // Cancel, state 4, is told as 12 while the server gets the raw 4; failure, state 2, is
        // told as 9.
        tcy.onChannelPayed(4, "cancel", null);
        assertEquals(12, lastCallback().code);
        assertEquals("4", returned("T-4").get("client_pay_status"));
        tcy.onChannelPayed(2, "failed", null);
        assertEquals(9, lastCallback().code);
    }
}
