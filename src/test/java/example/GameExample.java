package example;

import android.app.Activity;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.plugin.TcyPlugin;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.SdkTestSupport;
import com.ct108.stub.server.PlatformServers;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part: set the listener, start the SDK with the game's activity; then the channel signs the
 * player in and the platform tells the listener. Run: mvn test -Dtest=GameExample (not in the default run).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        PlatformServers.start(); // the stand-in platform servers
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] told = {false};
        TcyListenerWrapper.getInstance().setListener((code, msg, data) -> {
            System.out.println("listener: " + code + " " + msg + " " + data);
            told[0] = true;
        });
        CT108SDKManager.getInstance().init(activity);

        // The shipped settings name the platform's own plugin; a channel package's settings name its
        // plugin instead. Here the example's channel plugin is put in its place.
        Field plugin = TcyPlugin.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(TcyPlugin.getInstance(), new ExampleChannelPlugin());

        CT108SDKManager.getInstance().getPlugin().login();
        SdkTestSupport.waitFor(() -> told[0]);
    }
}
