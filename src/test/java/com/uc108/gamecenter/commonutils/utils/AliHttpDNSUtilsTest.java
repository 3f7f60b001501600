/*
 * Tests AliHttpDNSUtils after the SDK has started: host lookups, URL rewriting, the values
 * returned when nothing resolves, and a slow lookup that gives up. Each case also checks which
 * statistics events were sent; these appear as log lines under the "CtStatistics" tag, with the
 * event id as the first word.
 */
package com.uc108.gamecenter.commonutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ct108.sdk.SdkTestSupport;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AliHttpDNSUtilsTest {
    private static final String HOST = "sdk.devplatform.example";
    private static final String UNKNOWN = "nohost.invalid";

    @Before
    public void start() {
        SdkTestSupport.startSdk();
    }

    /** Ids of the statistics events sent so far. */
    private static List<String> events() {
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CtStatistics")) {
            // The event id is the text before the first space of the log message.
            ids.add(item.msg.split(" ")[0]);
        }
        return ids;
    }

    @Test
    public void startedSdkResolvesHostsAndRewritesUrls() throws Exception {
        // The expected address comes from the system resolver, so the test holds whatever the stub
        // host resolves to.
        String ip = InetAddress.getByName(HOST).getHostAddress();
        assertEquals(ip, AliHttpDNSUtils.getIpByHost(HOST));
        assertEquals(ip, AliHttpDNSUtils.getIpsByHostCT(HOST)[0]);
        // Only the authority's host is replaced by the address; the port, the path and the host
        // name inside the query are kept.
        assertEquals("http://" + ip + ":1505/a?b=" + HOST,
                AliHttpDNSUtils.transformURLCT(new URL("http://" + HOST + ":1505/a?b=" + HOST)).toString());
        assertTrue(events().contains("call_getIpByHost_spendtime"));
    }

    @Test
    public void hostComesBackWhenNothingIsResolved() {
        // Null gives null and empty gives empty. An IPv4 literal and an IPv4-mapped IPv6 literal
        // come back unchanged, and an unresolvable name comes back as the name itself.
        assertNull(AliHttpDNSUtils.getIpByHostCT(null));
        assertNull(AliHttpDNSUtils.getIpsByHostCT(null));
        assertEquals("", AliHttpDNSUtils.getIpByHostCT(""));
        String v4 = InetAddress.getLoopbackAddress().getHostAddress();
        assertEquals(v4, AliHttpDNSUtils.getIpsByHostCT(v4)[0]);
        String v6 = "::ffff:" + v4;
        assertEquals(v6, AliHttpDNSUtils.getIpByHostCT(v6));
        assertEquals(UNKNOWN, AliHttpDNSUtils.getIpsByHostCT(UNKNOWN)[0]);
        // With an HTTP proxy set, getIpByHost returns the host unchanged and logs the useproxy
        // event; the property is cleared in finally so later tests run without a proxy.
        System.setProperty("http.proxyHost", "proxy." + UNKNOWN);
        try {
            assertEquals(HOST, AliHttpDNSUtils.getIpByHost(HOST));
        } finally {
            System.clearProperty("http.proxyHost");
        }
        assertTrue(events().containsAll(List.of("call_getIpByHostCT_host_is_empty", "call_getIpsByHostCT_host_is_ip",
                "call_getIpByHostCT_host_is_ip", "call_getIpsByHostCT_return_null", "call_getIpByHost_useproxy")));
    }

    @Test
    public void blockingLookupGivesUpAfterAboutOneSecond() {
        // A lookup for an unknown host blocks, then returns the host; the bound allows 1 to 3
        // seconds.
        long start = System.currentTimeMillis();
        assertEquals(UNKNOWN, AliHttpDNSUtils.getIpByHost(UNKNOWN));
        long spent = System.currentTimeMillis() - start;
        assertTrue(spent + " ms", spent >= 1000 && spent < 3000);
        assertTrue(events().contains("call_getIpByHost_return_null"));
    }
}
