// Stand-in for Aliyun HTTP DNS (com.alibaba.sdk.android.httpdns.HttpDns, not on Maven Central): hands out
// one resolver per account id; the resolver (HttpDnsService) answers through the JVM's own name lookup.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HttpDns {

    private static final Map<String, HttpDnsService> services = new HashMap<>();

    private HttpDns() {
    }

    /** The resolver of this account, made on the first call. */
    public static synchronized HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = services.get(accountId);
        if (service == null) {
            service = new HttpDnsService(context == null ? null : context.getApplicationContext(), accountId);
            services.put(accountId, service);
        }
        return service;
    }
}
