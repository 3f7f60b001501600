package com.ct108.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.stub.server.PlatformServers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The game's part in tests: starts the stand-in servers, sets the listener and starts the SDK
 * the way the game does; records what reaches the listener.
 */
public final class SdkTestSupport {

    /** One listener call: code, msg, data. */
    public static final class Callback {
        public final int code;
        public final String msg;
        public final Hashtable<String, String> data;

        Callback(int code, String msg, Hashtable<String, String> data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    public static final List<Callback> callbacks = new ArrayList<>();

    private SdkTestSupport() {
    }

    public static Activity startSdk() {
        return startSdk(Robolectric.buildActivity(Activity.class).setup().get());
    }

    public static Activity startSdk(Activity activity) {
        PlatformServers.start();
        callbacks.clear();
        TcyListenerWrapper.getInstance().setListener((code, msg, data) -> callbacks.add(new Callback(code, msg, data)));
        CT108SDKManager.getInstance().init(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds (worker threads answer through it); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Callback lastCallback() {
        return callbacks.isEmpty() ? null : callbacks.get(callbacks.size() - 1);
    }
}
