/*
 * Robolectric tests that drive PaymentManager through the way picker, quick pay, the card-charge
 * dialog and order creation, and check results in four places: the callbacks recorded by
 * SdkTestSupport, the dialogs on screen, toasts, and the requests the PlatformServers stubs
 * receive. The manager is a shared singleton, so setUp puts its flag, the stored way, the stub's
 * charge answer and the sign-in state back to known values before each test. Card tests go
 * cardDialog, then payCard; payCard waits until the dialog has answered before the test reads its
 * fields.
 */
package com.ct108.sdk.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.SdkTestSupport;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.pay.alipay.AliPayMethodActivity;
import com.ct108.sdk.payment.card.CardPayMethod;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayHelper;
import com.ct108.sdk.payment.common.PayMethod;
import com.ct108.sdk.payment.common.PaySharedPreferences;
import com.ct108.sdk.payment.plugin.CreateOrderFactory;
import com.ct108.sdk.payment.plugin.TcyCreateOrderPlugin;
import com.ct108.sdk.payment.ui.DialogCardPay;
import com.ct108.sdk.payment.ui.PayDialogHelper;
import com.ct108.stub.server.PlatformServers;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.uc108.gamecenter.commonutils.utils.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    /**
     * One instance serves every test, so state left by one test (the unfinished-order flag, the
     * chosen way) would reach the next unless setUp resets it.
     */
    private final PaymentManager pm = PaymentManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        // The SDK is started on a fully set-up activity, and the returned activity is the game
        // context every test pays from.
        activity = SdkTestSupport.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // While this flag is true, startPayment refuses with code 9 and "上一订单正在进行中".
        pm.setPreOrderUnFinish(false);
        // A stored way changes which dialog opens; chooseDialogRules shows 0 gives dialog 7 and 3
        // gives dialog 6.
        PaySharedPreferences.setIntgerValue(activity, "PAYWAY", 0);
        // The stub rejects card charges unless a test turns this on.
        PlatformServers.setCardChargeAccepted(false);
        // Signed out, way 3 answers "用户未登录" instead of paying.
        IdentityManager.getInstance().signOut();
    }

    /**
     * Pay info with a default price, name, client id and role id; the varargs are key/value pairs
     * that add or override keys, and an odd count throws on kv[i + 1]. Values keep their type, so
     * CreateOrderMode can be passed as 1 or as "1".
     */
    private static HashMap<String, Object> order(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("Product_Price", "6");
        m.put("Product_Name", "60金币");
        m.put("Client_Id", "2005");
        m.put("Role_Id", "1001");
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private View view(Dialog d, String id) {
        // Views are found by resource name at run time, so the tests need no generated R class.
        return d.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    /** The showing dialog holding the view (the loading dialog may be the latest). */
    private Dialog shown(String id) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // The search runs from the newest dialog down, because a loading dialog opened after the
        // wanted one would otherwise be picked.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing() && view(all.get(i), id) != null) {
                return all.get(i);
            }
        }
        return null;
    }

    private SdkTestSupport.Callback last() {
        return SdkTestSupport.lastCallback();
    }

    private void signIn() {
        IdentityManager.getInstance().signInUser(10000001, "tester", "t0ken");
    }

    private DialogCardPay cardDialog() {
        DialogCardPay card = new DialogCardPay(activity);
        card.show();
        // The card dialog fetches its verify image asynchronously; the key is set only when that
        // fetch has answered, so tests must not touch the form before this.
        SdkTestSupport.waitFor(() -> card.getVerifyCodeKey() != null);
        return card;
    }

    /** Fills the card form, pays, waits for the listener and (after a failure) the new image. */
    private Dialog payCard(DialogCardPay card, String code) {
        Dialog d = shown("cardId");
        ((TextView) view(d, "cardId")).setText("8800123");
        ((TextView) view(d, "password")).setText("pw");
        ((TextView) view(d, "verify_code")).setText(code);
        // The key is taken before the click because a failed charge loads a new image and key. The
        // wait ends on code 8 or on a key change, which covers both outcomes.
        String key = card.getVerifyCodeKey();
        // Cleared so that last() can only be this click's callback.
        SdkTestSupport.callbacks.clear();
        view(d, "pay_now").performClick();
        SdkTestSupport.waitFor(() -> last() != null && (last().code == 8 || !key.equals(card.getVerifyCodeKey())));
        return d;
    }

    @Test
    public void startPaymentRefusesThenChoosesTheDialog() {
        // Three refusals, in order: an order still pending, null pay info, and an application
        // context instead of an Activity. Each reports code 9 with its own message.
        pm.setPreOrderUnFinish(true);
        pm.startPayment(order(), activity);
        pm.setPreOrderUnFinish(false);
        pm.startPayment(null, activity);
        pm.startPayment(order(), activity.getApplicationContext());
        List<String> msgs = new ArrayList<>();
        for (SdkTestSupport.Callback c : SdkTestSupport.callbacks) {
            msgs.add(c.code + c.msg);
        }
        assertEquals(Arrays.asList("9上一订单正在进行中", "9支付参数缺失", "9当前非游戏Activity"), msgs);

        // With no QuickPayWay and stored way 0, the picker opens.
        pm.startPayment(order(), activity);
        assertNotNull(shown("payway_0"));
        // QuickPayWay selects the way directly with no picker; way 3 needs sign-in, so it fails at
        // once.
        pm.startPayment(order("QuickPayWay", "3"), activity);
        assertEquals(3, pm.getPayWayInfo().getId());
        assertEquals("用户未登录", last().msg);
        // Way 5 opens the card dialog, which counts as ready once its verify image is drawn.
        pm.startPayment(order("QuickPayWay", "5"), activity);
        Dialog card = shown("cardId");
        SdkTestSupport.waitFor(() -> ((ImageView) view(card, "acquire_verify_image")).getDrawable() != null);

        // With no ways configured, the payment ends with a toast and code 9, and the pending flag
        // is cleared so the next order is not refused.
        CT108SDKManager.getInstance().getSettings().remove("payWays");
        pm.startPayment(order(), activity);
        assertEquals("您的手机没有可用的支付方式", ShadowToast.getTextOfLatestToast());
        assertEquals(9, last().code);
        assertFalse(pm.isPreOrderUnFinish());
    }

    @Test
    public void pickerShowsTheOrderAndPaysWithTheTappedWay() {
        // The WeChat way is offered only when its package is installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXApiImpl.WECHAT_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        pm.startPayment(order("Pay_Title", "月卡", "Pay_Content", "每日领取"), activity);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("￥6", "60金币", "月卡", "每日领取"), Arrays.asList(text(d, "ctpay_money"),
                text(d, "ctpay_tb"), text(d, "pay_title"), text(d, "pay_content")));
        // alipay, WeChat, union; portrait puts the third on the second row
        int[] visible = new int[4];
        for (int i = 0; i < 4; i++) {
            visible[i] = view(d, "payway_" + i).getVisibility();
        }
        assertArrayEquals(new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE}, visible);
        assertEquals(View.VISIBLE, view(d, "secondrow").getVisibility());
        // Closing with the back button ends the payment with code 12.
        view(d, "back").performClick();
        assertFalse(d.isShowing());
        assertEquals(12, last().code);

        pm.startPayment(order(), activity);
        // Cleared so the code 12 checked below comes from the key event and not from the earlier
        // close.
        SdkTestSupport.callbacks.clear();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(12, last().code);

        pm.startPayment(order(), activity);
        d = ShadowDialog.getLatestDialog();
        // The third picker slot (payway_2) is way 3; tapping it pays straight away and fails with
        // code 9 because nobody is signed in.
        view(d, "payway_2").performClick();
        assertEquals(3, pm.getPayWayInfo().getId());
        assertEquals(9, last().code);
        // Leaving for the card dialog closes the picker without adding a code 12 callback.
        view(d, "gotocardpay").performClick();
        assertFalse(d.isShowing());
        assertEquals(9, last().code); // switching to the card dialog is no cancel
        Dialog card = shown("cardId");
        SdkTestSupport.waitFor(() -> ((ImageView) view(card, "acquire_verify_image")).getDrawable() != null);
    }

    @Test
    public void paidOrderIsReportedAndItsWayOfferedNextTime() {
        signIn();
        // The stub now accepts the charge, so the correct verify code leads to code 8 and the
        // dialog closes.
        PlatformServers.setCardChargeAccepted(true);
        pm.setPayInfo(order());
        DialogCardPay card = cardDialog();
        Dialog d = payCard(card, PlatformServers.verifyCode(card.getVerifyCodeKey()));
        assertEquals(8, last().code);
        assertFalse(d.isShowing());
        String orderNo = last().data.get("order_no");
        // The result report is sent asynchronously after the callback, so the test waits for a
        // report carrying this order's number.
        SdkTestSupport.waitFor(() -> {
            Map<String, String> r = PlatformServers.lastRequest("thirdpay/returntrade.aspx");
            return r != null && orderNo.equals(r.get("order_no"));
        });
        Map<String, String> r = PlatformServers.lastRequest("thirdpay/returntrade.aspx");
        // The report names the card way op, client status 0 and the client id 2005 set by order().
        assertEquals("way_wap_changtangcardall 0 2005", r.get("way_op") + " " + r.get("client_pay_status")
                + " " + r.get("app_client_id"));
        // The report and the charge request carry the same nonce.
        assertEquals(PlatformServers.lastRequest("cardpay/chargecard.aspx").get("nonce_str"), r.get("nonce_str"));

        // the card way is remembered, but it is no way of the picker: the picker opens
        pm.startPayment(order(), activity);
        // The picker's backPay control stays hidden when there is no earlier way to go back to.
        assertEquals(View.GONE, view(ShadowDialog.getLatestDialog(), "backPay").getVisibility());

        // The PayTask stub will answer "9000" to the next Alipay call.
        PayTask.setNextResultStatus("9000");
        pm.startPayment(order("QuickPayWay", "1"), activity);
        SdkTestSupport.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // Robolectric only records started activities, so the test launches AliPayMethodActivity
        // itself from the recorded intent, and that activity completes the payment.
        Robolectric.buildActivity(AliPayMethodActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        SdkTestSupport.waitFor(() -> last().code == 8);
        // After the Alipay payment, the next picker offers that way on its pay button; opening
        // more ways shows backPay.
        pm.startPayment(order(), activity);
        d = ShadowDialog.getLatestDialog();
        assertEquals("支付宝支付", text(d, "paybuttontext"));
        view(d, "more_payways").performClick();
        assertEquals(View.VISIBLE, view(ShadowDialog.getLatestDialog(), "backPay").getVisibility());
    }

    @Test
    public void quickPayPaysAtOnceOrRefusesAnUnsupportedWay() {
        // Way 2 is refused with a toast, and the unfinished flag set just before is cleared.
        pm.setPreOrderUnFinish(true);
        PayDialogHelper.showQuickPayDialog(activity, 2);
        assertEquals("不支持该支付方式", ShadowToast.getTextOfLatestToast());
        assertFalse(pm.isPreOrderUnFinish());

        pm.setPayInfo(order());
        // Way 3 goes straight to payment without a dialog and fails only because of the sign-in
        // check.
        PayDialogHelper.showQuickPayDialog(activity, 3);
        assertEquals(3, pm.getPayWayInfo().getId());
        assertEquals("9用户未登录", last().code + last().msg);
    }

    @Test
    public void cardDialogChecksFieldsAndShowsTheChargeAnswer() {
        signIn();
        pm.setPayInfo(order());
        DialogCardPay card = cardDialog();
        Dialog d = shown("cardId");
        // Paying with all three fields empty shows the error in the dialog instead of sending a
        // request.
        view(d, "pay_now").performClick();
        assertEquals("卡号、密码、验证码均不能为空", text(d, "errorLogin"));
        // third-pay mode: URL- then Base64-decoded, at half size
        BitmapDrawable image = (BitmapDrawable) ((ImageView) view(d, "acquire_verify_image")).getDrawable();
        // 60 pixels wide here against 120 in mobile-mall mode: the same stub image is shown at
        // half size.
        assertEquals(60, image.getBitmap().getWidth());

        // A wrong code shows an error, empties the code field and makes the dialog load a new
        // image.
        payCard(card, "wrong");
        assertEquals("验证码错误", text(d, "errorLogin"));
        assertEquals("", text(d, "verify_code"));
        // A correct code passes the check, but the stub rejects the charge by default, which gives
        // the error text, code 9 and a cleared pending flag.
        payCard(card, PlatformServers.verifyCode(card.getVerifyCodeKey()));
        assertEquals("充值卡无效或余额不足，充值失败", text(d, "errorLogin"));
        assertEquals(9, last().code);
        assertEquals("8800123", PlatformServers.lastRequest("cardpay/chargecard.aspx").get("card_no"));
        assertFalse(pm.isPreOrderUnFinish());
    }

    @Test
    public void mobileMallModeFetchesAFullSizeImageAndChargesThroughMobilePay() {
        signIn();
        // CreateOrderMode 1, passed here as an Integer, selects mobile-mall mode: a full-size
        // image and the charge sent to CardPay/Charge.
        pm.setPayInfo(order("CreateOrderMode", 1));
        DialogCardPay card = cardDialog();
        Dialog d = shown("cardId");
        BitmapDrawable image = (BitmapDrawable) ((ImageView) view(d, "acquire_verify_image")).getDrawable();
        assertEquals(120, image.getBitmap().getWidth());
        payCard(card, PlatformServers.verifyCode(card.getVerifyCodeKey()));
        assertEquals("充值卡无效或余额不足，充值失败", text(d, "errorLogin"));
        assertEquals("8800123", PlatformServers.lastRequest("CardPay/Charge").get("card_no"));
    }

    @Test
    public void ordersAreCreatedByThePluginTheModeNames() {
        signIn();
        HashMap<?, ?>[] got = new HashMap<?, ?>[1];
        // A card method whose way-op name is overridden to the union op, so order creation can be
        // watched without a card form; its listener stores the result data.
        PayMethod union = new CardPayMethod(activity, (code, msg, data) -> got[0] = data) {
            @Override
            public String getWayOpName() {
                return PaymentManager.UNION_WAY_OP;
            }
        };
        pm.setPayInfo(order());
        // Third-pay mode (no CreateOrderMode) creates the trade at thirdpay/createtrade.aspx with
        // the overridden way op.
        union.doPay();
        SdkTestSupport.waitFor(() -> got[0] != null);
        assertEquals(PaymentManager.UNION_WAY_OP, PlatformServers.lastRequest("thirdpay/createtrade.aspx").get("way_op"));
        assertNotNull(got[0].get("res_client_trade_no"));
        assertFalse(pm.isPreOrderUnFinish());

        got[0] = null;
        // The String "1" also selects mall mode: the trade goes to ThirdPay/CreateTrade with
        // ext_args holding certificate_no, and the result is reported to ThirdPay/ReturnTrade.
        pm.setPayInfo(order("CreateOrderMode", "1"));
        union.doPay();
        SdkTestSupport.waitFor(() -> got[0] != null);
        String mallOrder = PlatformServers.lastRequest("ThirdPay/CreateTrade").get("ext_args");
        assertTrue(mallOrder, mallOrder.contains("certificate_no"));
        assertNotNull(got[0].get("res_client_trade_no"));
        assertEquals(8, last().code);
        // the result goes back to the mobile pay server for this mode
        SdkTestSupport.waitFor(() -> PlatformServers.lastRequest("ThirdPay/ReturnTrade") != null
                && got[0].get("order_no").equals(PlatformServers.lastRequest("ThirdPay/ReturnTrade").get("order_no")));
        // a mall answer without its Data fails the order
        SdkTestSupport.callbacks.clear();
        // The next mall answer is {"Code":0} with no Data; the order then fails with code 9 and
        // the pending flag is cleared.
        PlatformServers.setNextAnswer("api/Trade/CreateOrder", "{\"Code\":0}");
        union.doPay();
        SdkTestSupport.waitFor(() -> last() != null);
        assertEquals(9, last().code);
        assertFalse(pm.isPreOrderUnFinish());
        // a configured plugin class that cannot be loaded falls back to third pay
        assertTrue(CreateOrderFactory.selectCreateOrderPugin(2) instanceof TcyCreateOrderPlugin);
    }

    @Test
    public void chooseDialogRules() {
        // Expected returns: the card way id gives 5, way 2 gives 0, way 0 gives 7 with stored
        // PAYWAY 0 and 6 with stored PAYWAY 3, and NO_PAY_WAY when no ways are configured.
        assertEquals(5, PayHelper.chooseDialog(PayHelper.CARD_PAY_WAY_ID));
        assertEquals(0, PayHelper.chooseDialog(2));
        assertEquals(7, PayHelper.chooseDialog(0));
        PaySharedPreferences.setIntgerValue(activity, "PAYWAY", 3);
        assertEquals(6, PayHelper.chooseDialog(0));
        CT108SDKManager.getInstance().getSettings().remove("payWays");
        assertEquals(PayHelper.NO_PAY_WAY, PayHelper.chooseDialog(0));
    }

    @Test
    public void titleAndContentLimitsCountWideCharactersTwice() {
        // Eighty ASCII letters, built by turning the NUL chars of a new char[80] into 'a'.
        String ascii80 = new String(new char[80]).replace('\0', 'a');
        // Wide characters count as 2. Ten wide plus one ASCII is 21, too long for the title, so
        // the default "购买商品" is shown; 80 ASCII is the most the content may hold.
        pm.startPayment(order("Pay_Title", "一二三四五六七八九十a", "Pay_Content", ascii80), activity);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("购买商品", text(d, "pay_title"));
        assertEquals(ascii80, text(d, "pay_content"));
        // Ten wide characters are exactly 20 and are kept as the title. 79 ASCII plus one wide
        // character is 81, so the content view is hidden.
        pm.startPayment(order("Pay_Title", "一二三四五六七八九十", "Pay_Content", ascii80.substring(1) + "二"), activity);
        d = ShadowDialog.getLatestDialog();
        assertEquals("一二三四五六七八九十", text(d, "pay_title"));
        assertEquals(View.GONE, view(d, "pay_content").getVisibility());
    }

    @Test
    public void payResultCodesBroadcastAndUtf8Check() {
        // Status -4 gives code 12 to the caller, and is also reported as client_pay_status -4.
        new CardPayMethod(activity, null).onPayed(-4, "支付取消", order("order_no", "C0"));
        assertEquals(12, last().code);
        SdkTestSupport.waitFor(() -> PlatformServers.lastRequest("thirdpay/returntrade.aspx") != null
                && "-4".equals(PlatformServers.lastRequest("thirdpay/returntrade.aspx").get("client_pay_status")));
        Intent[] got = new Intent[1];
        // The payment result is broadcast to "<package>.payresult" with resultCode 0 and the pay
        // info under "user".
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter(activity.getPackageName() + ".payresult"));
        HashMap<String, Object> paid = order("order_no", "C1");
        new CardPayMethod(activity, null).startPay(paid);
        SdkTestSupport.waitFor(() -> got[0] != null);
        assertEquals(0, got[0].getIntExtra("resultCode", -1));
        assertEquals(paid, got[0].getSerializableExtra("user"));
        // The isUTF8 check must accept well-formed UTF-8 that mixes wide and ASCII characters.
        assertTrue(ByteUtil.isUTF8("卡号a".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        for (String bad : new String[] {"c0af", "80", "e4b8", "eda080", "f4908080"}) {
            // Each hex string gets a leading '1' digit, which becomes a lone leading byte of 1
            // (every string has an even length). toByteArray then drops no leading byte and adds
            // no sign byte, and slicing from index 1 leaves exactly the spelled bytes.
            byte[] b = new java.math.BigInteger("1" + bad, 16).toByteArray();
            assertFalse(bad, ByteUtil.isUTF8(Arrays.copyOfRange(b, 1, b.length)));
        }
    }
}
