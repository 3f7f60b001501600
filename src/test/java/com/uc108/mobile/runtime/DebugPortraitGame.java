/*
 * Checks under Robolectric that a portrait debug build of AppActivity asks for portrait
 * orientation and accepts only a portrait surface size. It also checks that it reports the Wi-Fi
 * address and shows a Wi-Fi warning on a mobile network. Pressing OK on that warning opens the
 * Wi-Fi settings, finishes the activity and ends with System.exit(0), which the test catches
 * instead of letting the JVM stop.
 */
package com.uc108.mobile.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A portrait debug game (GAME_LANDSCAPE=0, GAME_DEBUG=1): run by its own surefire execution with that
 * environment, so its name is outside surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPortraitGame {

    @Test
    public void debugGameOffWifiWarnsAndOkOpensWifiSettings() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, AppActivityTest.launch(2, null));
        // The Wi-Fi info gets its address before setup(), so it is already in place when the
        // activity is created.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) c.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AppActivity a = c.setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // A surface taller than it is wide fits the portrait game; the same sizes swapped are
        // refused.
        assertTrue(a.verifySurface(480, 800));
        assertFalse(a.verifySurface(800, 480));
        assertEquals("192.168.1.23", AppActivity.getLocalIpAddress());

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog(); // Robolectric's network is mobile
        assertEquals("Please open WIFI for debuging...", shadowOf(warning).getMessage());
        System.setSecurityManager(new SecurityManager() { // OK ends the app with System.exit
            // Allowing every other permission lets the rest of the test run with this manager
            // installed.
            public void checkPermission(Permission perm) {
            }

            // Turning the exit into an exception carries the status to the catch below rather than
            // stopping the JVM.
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs whatever the click posted, in case the exit happens
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if no exit was attempted.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally, so a failed assertion does not leave later tests unable to exit.
            System.setSecurityManager(null);
        }
        // The settings screen was started before the exit, so it is still recorded as the next
        // started activity.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }
}
