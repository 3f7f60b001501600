/*
 * Exercises RequestHelper's GET, POST, URL-encoded and priority requests after the SDK is started.
 * The listener appends 0 on success, keeping the JSON answer, or appends the error code, so codes
 * records the answers in order and await(n) waits for n of them. base() starts a loopback
 * HttpServer, reached through the SDK host name on its port; it records each request and holds
 * every answer until the gate opens. stop writes the debug environment back into both the settings
 * and the helper, because RequestHelper is a singleton and other tests expect the debug URLs.
 */
package com.ct108.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.SdkTestSupport;
import com.ct108.stub.server.PlatformServers;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.listener.JsonListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.sun.net.httpserver.HttpServer;
import com.uc108.gamecenter.commonutils.utils.AliHttpDNSUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    /**
     * Host name of the debug SDK server; requests to base() reach the loopback server only if this
     * name resolves to the loopback address.
     */
    private static final String HOST = "sdk.devplatform.example";
    private final RequestHelper helper = RequestHelper.getInstance();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Synchronized because the server's handler thread adds to the list while the test thread
     * reads it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Count 1: one countDown releases every held answer, including answers to requests made later.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private JSONObject answer;
    private HttpServer server;
    private final BaseListener.Listener<JSONObject> listener = new BaseListener.Listener<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data, BaseResponse response) {
            answer = data;
            codes.add(0);
        }

        @Override
        public void onError(int code, Exception e, BaseResponse response) {
            codes.add(code);
        }
    };

    @Before
    public void start() {
        SdkTestSupport.startSdk();
    }

    @After
    public void stop() throws Exception {
        CT108SDKManager.getInstance().getSettings().put("environment", RequestHelper.DEBUG_URL);
        helper.configure(RequestHelper.DEBUG_URL);
        if (server != null) {
            server.stop(0);
        }
    }

    private void await(int n) {
        SdkTestSupport.waitFor(() -> codes.size() >= n);
    }

    /** A local server: records "path|Host|Content-Type|body"; /block waits for the gate, /text answers no JSON, /gone 404. */
    private String base() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(path + "|" + ex.getRequestHeaders().getFirst("Host") + "|" + ex.getRequestHeaders().getFirst("Content-Type")
                    + "|" + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Every answer waits here, so /block keeps the first request open while later requests
            // queue behind it.
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] out = (path.equals("/text") ? "<html>" : "{\"ok\":1}").getBytes();
            ex.sendResponseHeaders(path.equals("/gone") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return "http://" + HOST + ":" + server.getAddress().getPort();
    }

    @Test
    public void requestsOfTheStartedSdkReachTheDevServers() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", 7);
        // A token containing a space, & and = checks that the query is encoded and that the server
        // decodes the original value.
        params.put("token", "a b&c=d");
        helper.sendGetJsonRequest(params, helper.getBindHardInfoUrl(), listener);
        await(1);
        assertEquals("a b&c=d", PlatformServers.lastRequest("/mobile/UserBindAuthMobile.aspx").get("token"));
        // The server answers this call with return_code -1, yet the call still reaches onSuccess,
        // which records 0.
        assertEquals(-1, answer.getInt("return_code"));
        // The priority POST sends a JSON body; its path is appended to getMobilePayUrl.
        helper.sendPriorityPostJsonRequest(new JSONObject().put("order_no", "n1"), helper.getMobilePayUrl() + "ThirdPay/ReturnTrade", listener);
        await(2);
        assertEquals("n1", PlatformServers.lastRequest("/ThirdPay/ReturnTrade").get("order_no"));
        assertTrue(answer.has("result_code"));
    }

    @Test
    public void environmentChoosesTheUrls() {
        // configure switches every base URL; release, advance and debug each have their own hosts
        // and ports.
        helper.configure(RequestHelper.REALASE_URL);
        assertEquals("http://sdk.platform.example/", helper.getSdkBaseUrl());
        assertEquals("http://payproxy.platform.example/", helper.getPaymentBaseUrl());
        helper.configure(RequestHelper.ADVANCE_URL);
        assertEquals("http://sdk1.platform.example:2505/", helper.getSdkBaseUrl());
        assertEquals("http://gameshopproxy.platform.example:2505/", helper.getMobileMollUrl());
        assertEquals("http://mobilepayproxy.platform.example:2505/", helper.getMobilePayUrl());
        helper.configure(RequestHelper.DEBUG_URL);
        assertEquals("http://oauthlogin.devaccount.example:1806/", helper.getOauthHostUrl());
    }

    @Test
    public void releaseSendsFormToTheDnsAddressWithTheHostHeader() throws Exception {
        String url = base() + "/form";
        gate.countDown();
        // Only the settings' environment changes here, not configure, and that alone makes
        // getIpUrl swap the host for the IP that HTTP DNS returns.
        CT108SDKManager.getInstance().getSettings().put("environment", RequestHelper.REALASE_URL);
        String ip = InetAddress.getByName(HOST).getHostAddress();
        assertEquals(ip, AliHttpDNSUtils.getIpByHost(HOST));
        assertEquals(url.replace(HOST, ip), helper.getIpUrl(url));
        helper.sendPriorityURLEncodedRequest(Collections.singletonMap("a", "x y&z"), url, listener);
        await(1);
        // The form body is URL-encoded (a space becomes + and & becomes %26), and the Host header
        // keeps the name even though the URL used the IP.
        assertEquals("/form|" + HOST + "|application/x-www-form-urlencoded|a=x+y%26z", seen.get(0));
        assertEquals(1, answer.getInt("ok"));
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() throws Exception {
        String base = base();
        gate.countDown();
        // A null parameter value fails at once with -1003 before any request, so codes already
        // holds it without await.
        helper.sendGetJsonRequest(Collections.singletonMap("a", null), base, listener);
        assertEquals(List.of(-1003), codes);
        int dead;
        // Binds and then closes a socket to obtain a port with no listener, which produces an IO
        // error.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        helper.sendGetJsonRequest(null, "http://" + HOST + ":" + dead + "/", listener);
        helper.sendGetJsonRequest(null, base + "/gone", listener);
        helper.sendGetJsonRequest(null, base + "/text", listener);
        await(4);
        // The failures arrive in the order sent: a refused connection as ERROR_IO, a 404 as its
        // HTTP status, and non-JSON as a parse error.
        assertEquals(List.of(-1003, BaseListener.ERROR_IO, HttpURLConnection.HTTP_NOT_FOUND, JsonListener.ERROR_PARSE), codes);
    }

    @Test
    public void higherPriorityRunsFirst() throws Exception {
        String base = base();
        // This request is held at the gate until the other two are queued.
        helper.sendGetJsonRequest(null, base + "/block", listener);
        SdkTestSupport.waitFor(() -> seen.size() == 1);
        helper.sendGetJsonRequest(null, base + "/low", listener);
        helper.sendPriorityGetJsonRequest(base + "/high", listener);
        gate.countDown();
        await(3);
        // While the first request is held, the priority request queued after /low is still sent
        // before it.
        assertTrue(seen.get(1).startsWith("/high|") && seen.get(2).startsWith("/low|"));
    }
}
