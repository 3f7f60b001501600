/*
 * Drives ExampleChannelPlugin.startPay against an SDK started by SdkTestSupport, with user 9001
 * signed in and the pending-order flag cleared before each test. The order helper builds an order
 * with six fields, or none, and records each callback's code, message and data in three parallel
 * lists, so the same index in each list belongs to one callback. Tests check three cases: a good
 * order is created at createtrade and handed back with its pay info; orders made while one is
 * pending, or empty orders, are refused at once with -2; and server refusals or unreadable answers
 * fail with -2 or -3, always leaving the pending flag cleared.
 */
package com.ct108.plugin;

import static com.ct108.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ct108.sdk.SdkTestSupport;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.stub.server.PlatformServers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import example.ExampleChannelPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginProtocolTest {
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> msgs = new ArrayList<>();
    private final List<Hashtable<String, String>> datas = new ArrayList<>();

    @Before
    public void setUp() {
        SdkTestSupport.startSdk();
        // Signs in user 9001, the same id that every order sends as Role_Id.
        IdentityManager.getInstance().signInUser(9001, "player", "token-9001");
        // Clears a pending order left by an earlier test, since a pending order makes the next
        // startPay refuse with -2.
        PaymentManager.getInstance().setPreOrderUnFinish(false);
    }

    /** An order at the price, or none when price is null. */
    private void order(String price) {
        Hashtable<String, String> order = null;
        if (price != null) {
            order = new Hashtable<>();
            order.put("Product_Id", "p-6");
            order.put("Product_Name", "60 gems");
            order.put("Product_Price", price);
            order.put("Role_Id", "9001");
            order.put("Client_Id", "C-6");
            order.put("Way_Op", "way_wap_alipay_secure");
        }
        // A fresh plugin for each call; answers that need the server arrive only once the main
        // looper runs, so callers use waitFor.
        new ExampleChannelPlugin().startPay(order, (code, msg, data) -> {
            codes.add(code);
            msgs.add(msg);
            datas.add(data);
        });
    }

    @Test
    public void channelOrderIsCreatedAtPayProxy() {
        order("6");
        waitFor(() -> !codes.isEmpty());

        // The order's Product_Id reaches the pay proxy as store_product_id.
        assertEquals("p-6", PlatformServers.lastRequest("thirdpay/createtrade.aspx").get("store_product_id"));
        assertEquals(0, (int) codes.get(0));
        Hashtable<String, String> made = datas.get(0);
        assertEquals("60 gems", made.get("Product_Name"));
        assertTrue(made.containsKey("res_client_content"));
        // The created order's number and client id are kept on the TcyPlugin singleton.
        assertEquals(made.get("order_no"), TcyPlugin.getInstance().lastPayOrderNo);
        assertEquals("C-6", TcyPlugin.getInstance().getLastClientID());
        assertFalse(PaymentManager.getInstance().isPreOrderUnFinish());
    }

    @Test
    public void ordersWhileOneIsPendingAreRefused() {
        order("6");
        // The second order is refused synchronously, so it is callback 0 even though it was sent
        // second; the first order's answer comes only once waitFor runs the looper.
        order("8");
        assertEquals(-2, (int) codes.get(0));
        assertEquals("交易订单还未完成", msgs.get(0));
        // the refusal clears the pending flag; an empty order is refused too
        assertFalse(PaymentManager.getInstance().isPreOrderUnFinish());
        order(null);
        assertEquals(-2, (int) codes.get(1));
        // Index 2 is the first order's answer, which arrives after both synchronous refusals.
        waitFor(() -> codes.size() == 3);

        // the refused orders left the first order's pay info in place
        Hashtable<String, String> first = datas.get(2);
        assertEquals(0, (int) codes.get(2));
        assertTrue(first.containsKey("order_no"));
        assertTrue(first.containsKey("res_client_content"));
        assertEquals("6", first.get("Product_Price"));
    }

    @Test
    public void orderRefusedByServerOrUnparsableFails() {
        // Price 0 is answered asynchronously with -2 and its own message.
        order("0");
        waitFor(() -> !codes.isEmpty());
        assertEquals(-2, (int) codes.get(0));
        assertEquals("价格错误", msgs.get(0));
        assertFalse(PaymentManager.getInstance().isPreOrderUnFinish());

        // A createtrade answer holding only result 1 makes the next order fail with -3.
        PlatformServers.setNextAnswer("thirdpay/createtrade.aspx", "{\"result\":1}");
        order("6");
        waitFor(() -> codes.size() == 2);
        assertEquals(-3, (int) codes.get(1));
        assertFalse(PaymentManager.getInstance().isPreOrderUnFinish());
    }
}
