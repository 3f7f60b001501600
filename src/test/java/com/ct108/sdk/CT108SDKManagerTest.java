/*
 * Starts the SDK on a Robolectric activity and checks what init read and set up. From the settings
 * it reads app id 188001 and group 6, and it selects the debug environment with that environment's
 * SDK base URL. It also places the application context in CtGlobalDataCenter, makes the activity
 * the plugin wrapper's top context, and installs a PlatformPlugin as the SDK's plugin.
 */
package com.ct108.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ct108.plugin.PlatformPlugin;
import com.ct108.plugin.TcyPluginWrapper;
import com.ct108.sdk.core.RequestHelper;
import com.uc108.gamecenter.commondata.CtGlobalDataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CT108SDKManagerTest {

    @Test
    public void startReadsSettingsAndStartsTheParts() {
        Activity activity = SdkTestSupport.startSdk();
        CT108SDKManager sdk = CT108SDKManager.getInstance();

        assertEquals("188001", sdk.getAppInfo().getAppId());
        assertEquals(6, sdk.getAppInfo().getGroupId());
        assertEquals(RequestHelper.DEBUG_URL, sdk.getConfigurator().getEnvironment());
        // The debug environment selects the dev SDK host on port 1505.
        assertEquals("http://sdk.devplatform.example:1505/", RequestHelper.getInstance().getSdkBaseUrl());
        assertSame(activity.getApplicationContext(), CtGlobalDataCenter.applicationContext);
        assertSame(activity, TcyPluginWrapper.getTopContext());
        assertTrue(sdk.getPlugin() instanceof PlatformPlugin);
    }
}
