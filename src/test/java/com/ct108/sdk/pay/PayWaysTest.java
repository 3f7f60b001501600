/*
 * Tests the Alipay, WeChat and UnionPay pay methods with the SDK started, user 9001 signed in, no
 * pending order and a product priced 6 set as the pay info. Results reach the test by two routes:
 * payed records the codes PayCenter's callback gets, and toApp records the .payresult broadcasts
 * that a method's own startPay sends to the app. payWith asks PayCenter to pay with a method
 * class, which makes the order at the pay proxy and then either answers at once or starts a pay
 * activity; run builds that activity from the started intent. Tests also check that forged,
 * foreign or stale answers are ignored.
 */
package com.ct108.sdk.pay;

import static com.ct108.sdk.SdkTestSupport.lastCallback;
import static com.ct108.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.SdkTestSupport;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.pay.alipay.AliPayMethodActivity;
import com.ct108.sdk.pay.alipay.AlipayMethod;
import com.ct108.sdk.pay.union.UnionPayActivity;
import com.ct108.sdk.pay.union.UnionPayMethod;
import com.ct108.sdk.pay.wechat.WXPayPreviousActivity;
import com.ct108.sdk.pay.wechat.WeChatPayMethod;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;
import com.ct108.sdk.payment.common.PayWayInfo;
import com.ct108.stub.server.PlatformServers;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The pay ways: Alipay, WeChat, UnionPay. */
@RunWith(RobolectricTestRunner.class)
public class PayWaysTest {
    private Activity activity;
    private Application app;
    /** What the PayResponse got, and the .payresult broadcasts the app got. */
    private final List<Integer> payed = new ArrayList<>();
    private final List<Intent> toApp = new ArrayList<>();

    @Before
    public void setUp() {
        activity = SdkTestSupport.startSdk();
        app = RuntimeEnvironment.getApplication();
        IdentityManager.getInstance().signInUser(9001, "player", "token-9001");
        PaymentManager.getInstance().setPreOrderUnFinish(false);
        HashMap<String, Object> game = new HashMap<>();
        game.put("Product_Id", "p-6");
        game.put("Product_Price", "6");
        game.put("Role_Id", "9001");
        PaymentManager.getInstance().setPayInfo(game);
        // Registered on the application for the app's .payresult action, so it catches everything
        // the pay methods broadcast to the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                toApp.add(i);
            }
        }, new IntentFilter(app.getPackageName() + ".payresult"));
    }

    /** The pay picker's part: pays the order with the way; the order is made at the stand-in pay proxy. */
    private PayMethod payWith(Class<?> method) {
        PayWayInfo way = new PayWayInfo();
        way.setId(2);
        way.setPayMethod(method.getName());
        way.setVersion("1");
        // The callback records only the result code.
        PayCenter.getInstance().startPayWay(activity, way, (r, m, d) -> payed.add(r));
        // Returns once the method has either answered or started its activity.
        waitFor(() -> !payed.isEmpty() || shadowOf(app).peekNextStartedActivity() != null);
        return PayCenter.getInstance().getPayMethod();
    }

    private Activity run(Class<? extends Activity> cls) {
        // Takes the next started intent and removes it, so each call consumes one started
        // activity, unlike peekNextStartedActivity.
        return Robolectric.buildActivity(cls, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private int appCode() {
        // 99 marks a broadcast that has no resultCode.
        return toApp.get(toApp.size() - 1).getIntExtra("resultCode", 99);
    }

    private void broadcast(String action, String token) {
        // Sends result 0 with the given ext_data token; idle delivers it to the registered
        // receivers before returning.
        app.sendBroadcast(new Intent(app.getPackageName() + action).putExtra("ext_data", token).putExtra("result", 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another installed app sends a paid .payresult: the pay methods' receivers must not take it. */
    private void forgePaid() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(app.getPackageName() + ".payresult")
                .putExtra("resultCode", 0).putExtra("user", new HashMap<String, Object>()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payed.isEmpty());
    }

    @Test
    public void alipayPaysThroughItsActivity() throws Exception {
        payWith(AlipayMethod.class);
        forgePaid();
        Intent started = shadowOf(app).peekNextStartedActivity();
        // The started activity carries the order text and the order number from the pay proxy.
        assertTrue(started.getStringExtra("ORDER_INFO").startsWith("partner=\"2088"));
        Activity screen = run(AliPayMethodActivity.class);
        // Building the activity runs the pay; with no result status set, the pay answers -4 and
        // the activity finishes.
        waitFor(() -> !payed.isEmpty());
        assertTrue(screen.isFinishing());

        assertEquals("[-4]", payed.toString());
        // -4 is told to the listener as 12, together with the order number of the started pay.
        assertEquals(12, lastCallback().code);
        assertEquals(started.getStringExtra("ORDER_NO"), lastCallback().data.get("order_no"));
        // the method's receiver is gone: a second answer reaches nobody
        broadcast(".payresult", null);
        assertEquals(1, payed.size());
    }

    @Test
    public void alipayStatusesMapAlikeOnBothPaths() {
        AlipayMethod direct = new AlipayMethod(activity, (r, m, d) -> payed.add(r));
        HashMap<String, Object> order = new HashMap<>();
        order.put("res_client_content", "partner%3D%222088%22");
        order.put("res_client_sign_type", "MD5");
        order.put("res_client_sign", "s");
        order.put("order_no", "A1");
        // Each status is tried through the activity and through startPay, and both routes must
        // give the same app code: null and 6001 give -4, 9000 gives 0, 8000 gives -2, 4000 gives
        // -1.
        String[] statuses = {null, "9000", "6001", "8000", "4000"};
        int[] codes = {-4, 0, -4, -2, -1};
        for (int i = 0; i < statuses.length; i++) {
            PayTask.setNextResultStatus(statuses[i]);
            Intent intent = new Intent(app, AliPayMethodActivity.class).putExtra("ORDER_INFO", "x").putExtra("ORDER_NO", "A1");
            // n is the broadcast count before this round, so the activity's answer is at index n
            // and startPay's at n+1.
            int n = toApp.size();
            Activity screen = Robolectric.buildActivity(AliPayMethodActivity.class, intent).setup().get();
            waitFor(() -> toApp.size() > n);
            assertEquals(codes[i], appCode());
            assertTrue(screen.isFinishing());

            PayTask.setNextResultStatus(statuses[i]);
            direct.startPay(order);
            waitFor(() -> toApp.size() > n + 1);
            assertEquals(codes[i], appCode());
            assertEquals("A1", ((HashMap<?, ?>) toApp.get(n + 1).getSerializableExtra("user")).get("order_no"));
        }
        // startPay's results go to the app only
        assertTrue(payed.isEmpty());
        assertNull(lastCallback());
        assertNull(shadowOf(app).getNextStartedActivity());

        // check answers asynchronously in the Alipay log, so waitFor polls the log for a false
        // result.
        direct.check();
        waitFor(() -> ShadowLog.getLogsForTag("Alipay").stream().anyMatch(l -> l.msg.equals("检查结果是 : false")));
    }

    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        // Marks WeChat as installed so the pay method goes on to start the pay.
        wechat.packageName = WXApiImpl.WECHAT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void weChatAbsentFails() {
        // Without WeChat the method fails at once with -1, told as 9; it starts nothing, and
        // PayCenter keeps no method.
        assertNull(payWith(WeChatPayMethod.class));
        assertEquals("[-1]", payed.toString());
        assertEquals(9, lastCallback().code);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatAnswersThroughItsEntryActivity() {
        installWeChat();
        payWith(WeChatPayMethod.class);
        Intent answer = shadowOf(app).peekNextStartedActivity();
        // The answer comes back through the app's wxapi.WXPayEntryActivity, started with WeChat's
        // response.
        assertEquals(app.getPackageName() + ".wxapi.WXPayEntryActivity", answer.getComponent().getClassName());
        // Broadcasts with a foreign token or with no token are both ignored; payed stays empty
        // until the entry activity runs.
        broadcast(".WeChatPay", "foreign");
        broadcast(".WeChatPay", null);
        assertTrue(payed.isEmpty());
        // The activity built from the started answer passes it on and finishes.
        assertTrue(run(WXPayPreviousActivity.class).isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[-4]", payed.toString());
        assertEquals(12, lastCallback().code);
        // The WeChat app id the method uses is the partner_app_id sent when the order was made.
        assertEquals(PlatformServers.lastRequest("thirdpay/createtrade.aspx").get("partner_app_id"),
                WeChatPayMethod.getWeChatAppID());
        // After the answer, the method's static receiver is cleared.
        assertNull(WeChatPayMethod.broadcastReceiver);
        // the same answer again is stale
        Robolectric.buildActivity(WXPayPreviousActivity.class, answer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, payed.size());
    }

    @Test
    public void weChatCodesTokensAndResume() {
        installWeChat();
        WeChatPayMethod method = new WeChatPayMethod(activity, (r, m, d) -> payed.add(r));
        HashMap<String, Object> order = new HashMap<>();
        order.put("res_client_app_id", "wx1");
        order.put("order_no", "W1");
        // Pairs of WeChat errCode and the expected result: 0 gives 0, -1 gives -1, -2 gives -4, -5
        // gives -1.
        int[][] answers = {{0, 0}, {-1, -1}, {-2, -4}, {-5, -1}};
        String previous = null;
        for (int[] a : answers) {
            WXApiImpl.setNextPayErrCode(a[0]);
            // Feeds the order straight into the method's order-made callback, which starts the
            // WeChat pay without PayCenter.
            method.onPayedCallback().onCompleted(0, "", order);
            String token = shadowOf(app).peekNextStartedActivity().getStringExtra("_wxapi_payresp_extdata");
            // Each pay gets a token different from the previous pay's.
            assertFalse(token.equals(previous));
            previous = token;
            run(WXPayPreviousActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(a[1], (int) payed.get(payed.size() - 1));
        }
        // a newer pay makes the older one's answer stale; startPay's answer goes to the app
        method.onPayedCallback().onCompleted(0, "", order);
        // Keeps the older pay's answer without running it, while startPay below issues a newer
        // token.
        Intent stale = shadowOf(app).getNextStartedActivity();
        method.startPay(order);
        Robolectric.buildActivity(WXPayPreviousActivity.class, stale).setup();
        run(WXPayPreviousActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest answer counts: payed still holds the four earlier results, and the app
        // gets one -4.
        assertEquals(4, payed.size());
        assertEquals(1, toApp.size());
        assertEquals(-4, appCode());
    }

    @Test
    public void weChatResumeWithoutAnswerFailsOnce() {
        installWeChat();
        PayMethod method = payWith(WeChatPayMethod.class);
        // Resuming without an answer from WeChat fails the pay once with -1, told as 9, and drops
        // the receiver.
        CT108SDKManager.getInstance().onResume(activity);
        method.onResume();
        assertEquals("[-1]", payed.toString());
        assertEquals(9, lastCallback().code);
        assertNull(WeChatPayMethod.broadcastReceiver);
        // the late answer is dropped
        run(WXPayPreviousActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, payed.size());
    }

    private void runUnionPay(String answer) {
        Activity union = run(UnionPayActivity.class);
        // UnionPayActivity starts the UnionPay control for a result; the test builds that
        // PayActivity with the next answer and feeds its result back.
        ShadowActivity.IntentForResult req = shadowOf(union).getNextStartedActivityForResult();
        PayActivity.setNextPayResult(answer);
        ShadowActivity control = shadowOf(Robolectric.buildActivity(PayActivity.class, req.intent).setup().get());
        shadowOf(union).receiveResult(req.intent, control.getResultCode(), control.getResultIntent());
        assertTrue(union.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unionPayAnswersTheMethod() throws Exception {
        payWith(UnionPayMethod.class);
        forgePaid();
        Intent started = shadowOf(app).peekNextStartedActivity();
        // When paying through PayCenter, the activity is told not to broadcast to the app, so its
        // answer goes to the method's callback.
        assertFalse(started.getBooleanExtra("isSendBroadcastToApp", true));
        // A null answer gives -4, which is told as 12.
        runUnionPay(null);

        assertEquals("[-4]", payed.toString());
        assertEquals(12, lastCallback().code);
        assertEquals(UnionPayMethod.unionOrderNo, lastCallback().data.get("order_no"));
        broadcast(".payresult", null);
        assertEquals(1, payed.size());
    }

    @Test
    public void unionPayStartPayAnswersTheApp() {
        UnionPayMethod method = new UnionPayMethod(activity, (r, m, d) -> payed.add(r));
        HashMap<String, Object> order = new HashMap<>();
        order.put("res_client_trade_no", "T1");
        order.put("order_no", "U1");
        String[] answers = {"success", "cancel", "fail"};
        // success, cancel and fail give app codes 0, -4 and -1, each broadcast with the order
        // number.
        int[] codes = {0, -4, -1};
        for (int i = 0; i < answers.length; i++) {
            method.startPay(order);
            runUnionPay(answers[i]);
            assertEquals(codes[i], appCode());
            assertEquals("U1", ((HashMap<?, ?>) toApp.get(i).getSerializableExtra("user")).get("order_no"));
        }
        // startPay answers only the app; neither PayCenter's callback nor the listener hears
        // anything.
        assertTrue(payed.isEmpty());
        assertNull(lastCallback());
    }
}
