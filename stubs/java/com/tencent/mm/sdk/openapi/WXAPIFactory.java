// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (Maven Central has only the renamed
// opensdk): makes the IWXAPI stand-in (WXApiImpl).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiImpl(context, appId);
    }
}
