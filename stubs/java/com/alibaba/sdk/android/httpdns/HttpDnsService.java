// Stand-in for Aliyun HTTP DNS's resolver (com.alibaba.sdk.android.httpdns.HttpDnsService): a cache of
// IPv4 answers filled on background threads through the JVM's own lookup (InetAddress; under the tests
// -Djdk.net.hosts.file maps the dev host names). The async calls answer from the cache at once, or give
// null and start a lookup, as the real service does.
package com.alibaba.sdk.android.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {

    private static final String TAG = "HttpDns";
    /** How long an answer is kept. */
    private static final long TTL_MS = 60_000;

    private static final class Answer {
        final String[] ips;
        final long expiresAt;

        Answer(String[] ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
        }
    }

    private final Context context;
    private final String accountId;
    private final Map<String, Answer> cache = new ConcurrentHashMap<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Set<String> preResolveHosts = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "httpdns-lookup");
        t.setDaemon(true);
        return t;
    });
    private BroadcastReceiver networkReceiver;

    HttpDnsService(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    /** When on, a network change drops the cached answers and resolves the pre-resolve hosts again. */
    public synchronized void setPreResolveAfterNetworkChanged(boolean enable) {
        if (context == null || enable == (networkReceiver != null)) {
            return;
        }
        if (enable) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    cache.clear();
                    for (String host : preResolveHosts) {
                        lookup(host);
                    }
                }
            };
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /** Resolves the hosts in the background. */
    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            if (host != null && !host.isEmpty()) {
                preResolveHosts.add(host);
                lookup(host);
            }
        }
    }

    public String getIpByHostAsync(String host) {
        String[] ips = getIpsByHostAsync(host);
        return ips == null ? null : ips[0];
    }

    public String[] getIpsByHostAsync(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        Answer answer = cache.get(host);
        // Answers expire after a fixed minute in this stub, unlike the real service, which keeps
        // each answer for the TTL its HTTP DNS server returns.
        if (answer != null && answer.expiresAt > System.currentTimeMillis()) {
            return answer.ips.clone();
        }
        lookup(host);
        return null;
    }

    private void lookup(final String host) {
        if (!pending.add(host)) {
            return;
        }
        executor.execute(() -> {
            try {
                List<String> ips = new ArrayList<>();
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address instanceof Inet4Address) {
                        ips.add(address.getHostAddress());
                    }
                }
                if (!ips.isEmpty()) {
                    cache.put(host, new Answer(ips.toArray(new String[0]), System.currentTimeMillis() + TTL_MS));
                }
            } catch (Exception e) {
                Log.d(TAG, "[" + accountId + "] no address for " + host + ": " + e);
            } finally {
                pending.remove(host);
            }
        });
    }
}
