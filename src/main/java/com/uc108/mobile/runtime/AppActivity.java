/*
 * Hosts the Cocos2d-x game as an Android activity, adding launch parameters, native-library
 * loading, startup branding and plugin lifecycle forwarding to the engine's activity. onCreate
 * reads the launch mode from the intent. Mode 2 starts the engine at once; any other mode shows
 * branding through StartUpHelper and starts the engine only when its library check reports ready.
 * initCocosEngine hands pluginCallback to MCAgent, which later calls back to upload queued log
 * entries, run work on the GL thread or end the game. Each lifecycle callback goes to the
 * superclass first, then to PluginWrapper and MCAgent.
 */
package com.uc108.mobile.runtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.uc108.mobile.library.mcagent.DeviceUtils;
import com.uc108.mobile.library.mcagent.IPluginCallback;
import com.uc108.mobile.library.mcagent.MCAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.InterfaceAnalytics;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    /**
     * Intent extra keys, reused as the field names of the JSON object that init passes to the
     * native side.
     */
    public static final String LAUNCH_MODE_STRING = "LaunchMode";
    public static final String DYNAMIC_LIBRARY_PATH_STRING = "DynamicLibraryPath";
    public static final String LAUNCH_PATH_STRING = "LaunchPath";

    //////////////////////////////////////////////////////////////////////////////
    //LOG BEGIN
    public void log(String moudle_name, String data) {
        // Entries only queue up in mLogs as object/event/date maps; nothing is sent until
        // logUpload runs.
        if (mLogs != null) {
            mLogs.add(new HashMap<String, String>() {{
                put("object", moudle_name);
                put("event", data);
                put("date", new Date().toString());
            }});
        }
    }

    /**
     * Missing keys in the bundle become null values in the queued map.
     */
    public void log(final Bundle data) {
        if (mLogs != null) {
            mLogs.add(new HashMap<String, String>() {{
                put("object", data.getString("object"));
                put("event", data.getString("event"));
                put("date", data.getString("date"));
            }});
        }
    }

    private void log(String data) {
        log("AppActivity", data);
    }

    public void logUpload() {
        // Each entry is sent with its "event" value as the event name and the whole map as its
        // parameters.
        for (HashMap<String, String> param : mLogs)
            StartUpHelper.customEvent(param.get("event"), param);
        // Clearing the queue after sending keeps the next upload from resending the same entries.
        mLogs.clear();
    }

    private ArrayList<HashMap<String, String>> mLogs = new ArrayList<>();
    //////////////////////////////////////////////////////////////////////////////
    //LOG END

    public boolean isLandscape() {
        return nativeIsLandScape();
    }

    /**
     * Registered with MCAgent in initCocosEngine, so none of these callbacks can arrive before the
     * engine exists; onPluginReady flushes the log entries queued during startup.
     */
    private IPluginCallback pluginCallback = new IPluginCallback() {
        @Override
        public void onPluginReady(InterfaceAnalytics plugin) {
            logUpload();
        }

        @Override
        public void runOnGLThread(Runnable r) {
            AppActivity.this.runOnGLThread(r);
        }

        @Override
        public void onShowLoadingDialog() {
            AppActivity.this.showLoadingDialog();
        }

        @Override
        public void onDestroyLoadingDialog() {
            AppActivity.this.destroyLoadingDialog();
        }

        @Override
        public void endCocos() {
            // Posting to the UI thread makes the activity's endCocos run there, whichever thread
            // MCAgent calls from.
            AppActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.this.endCocos();
                }
            });
        }
    };

    @Override
    public boolean initGLRender(int width, int height, Runnable saf) {
        boolean bRet = super.initGLRender(width, height, saf);
        // MCAgent is told the native side is ready only after the superclass reports a successful
        // GL render setup.
        if (bRet) {
            MCAgent.nativeReady();
        }
        return bRet;
    }

    @Override
    public boolean verifySurface(int width, int height) {
        // A surface is accepted only if it is non-empty and its shape matches the native
        // orientation: landscape 1920x1080 passes, landscape 1080x1920 fails, and a square
        // 1080x1080 always fails because neither strict comparison holds.
        if ((width == 0) || (height == 0)) {
            return false;
        } else {
            boolean ls = isLandscape();
            if ((ls && width > height) ||
                    (width < height && !ls)) {
                return true;
            } else {
                return false;
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "BuildConfig @1.1.20180118.4");
        // The intent extra defaults to 1 when absent.
        int mLaunchMode = getLaunchMode();
        super.onCreate(savedInstanceState);

        PluginWrapper.init(this);
        MCAgent.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A platform launch starts the engine directly, without branding or library check
        boolean isPlatform = mLaunchMode == 2;
        if (isPlatform) {
            initCocosEngine();
        } else {
            //////////////////////////////////////////////////////////////////////////////
            //LOG BEGIN
            final StartUpHelper helper = new StartUpHelper(this, mLaunchMode);
            log("Activity.onCreate()@" + (isPlatform ? "Platform" : "Alone"));
            helper.showBranding(new StartUpHelper.IBranding() {
                @Override
                public void onCompletion() {
                    log("cocos running");
                    helper.dismissBranding();
                }
            });
            //////////////////////////////////////////////////////////////////////////////
            //LOG END

            helper.libCheck(new StartUpHelper.ICocosLib() {
                @Override
                public void onReady() {
                    //////////////////////////////////////////////////////////////////////////////
                    //LOG BEGIN
                    long delta = new Date().getTime();
                    AppActivity.this.initCocosEngine();
                    delta = new Date().getTime() - delta;
                    log("initCocosEngine().consume " + delta + " ms");
                    helper.onBradingCompletion();
                    //LOG END
                }
            });
        }
    }

    @Override
    protected void initCocosEngine() {
        super.initCocosEngine();

        MCAgent.readyCocos(pluginCallback);

        // Orientation comes from the native side: sensor landscape if it reports landscape, fixed
        // portrait otherwise.
        setRequestedOrientation(isLandscape() ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Debug builds only: keep the screen on and warn when neither Wi-Fi nor Ethernet is
        // active. OK opens Wi-Fi settings, finishes the activity and exits the process; Cancel
        // leaves the game running.
        if (nativeIsDebug()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!isNetworkConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("Please open WIFI for debuging...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        AppActivity.this.startActivity(intent);
                        AppActivity.this.finish();
                        System.exit(0);
                    }
                });

                builder.setNegativeButton("Cancel", null);
                builder.setCancelable(true);
                builder.show();
            }

            // Cached in the static field so getLocalIpAddress can return it without a context.
            hostIPAdress = getHostIpAddress();
        }
    }

    @Override
    public void init() {
        // The launch mode and path are packed into JSON for the native side before super.init;
        // with mode 1 and no path this gives LaunchMode 1 and an empty LaunchPath.
        int launchMode = getLaunchMode();
        Cocos2dxHelper.sLaunchMode = launchMode;
        try {
            Intent intent = getIntent();
            String launchPath = intent.getStringExtra(LAUNCH_PATH_STRING);
            if (null == launchPath) {
                launchPath = "";
            }
            JSONObject launchParams = new JSONObject();
            launchParams.put(LAUNCH_MODE_STRING, launchMode);
            launchParams.put(LAUNCH_PATH_STRING, launchPath);

            String launchParamsString = launchParams.toString();
            Log.d(TAG, launchParamsString);
            initLaunchParams(launchParamsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.init();
    }

    public void showLoadingDialog() {

    }

    public void destroyLoadingDialog() {

    }

    public int getLaunchMode() {
        Intent intent = getIntent();
        int launchMode = intent.getIntExtra(LAUNCH_MODE_STRING, 1);
        return launchMode;
    }

    /**
     * Returns null when the package lookup fails or the manifest declares no meta-data.
     */
    public Bundle getMetaData() {
        Bundle bundle = null;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            bundle = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle;
    }


    /**
     * True only when an active network of type Wi-Fi or Ethernet exists. No ConnectivityManager or
     * no active network gives false.
     */
    private boolean isNetworkConnected() {
        boolean bRet = true;
        ConnectivityManager cm = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            ArrayList<Integer> networkTypes = new ArrayList<Integer>();
            networkTypes.add(ConnectivityManager.TYPE_WIFI);

            try {
                // TYPE_ETHERNET is looked up by reflection; if the field is missing, only Wi-Fi
                // counts.
                Field field = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
                networkTypes.add(field.getInt(null));
            } catch (NoSuchFieldException nsfe) {
            } catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }

            if (networkInfo == null || !networkTypes.contains(networkInfo.getType())) {
                bRet = false;
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    public String getHostIpAddress() {
        WifiManager wifiMan = (WifiManager) this.
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        String ipString = (ipAddress & 0xff) + "." +
                (ipAddress >>> 8 & 0xff) + "." +
                (ipAddress >>> 16 & 0xff) + "." +
                (ipAddress >>> 24 & 0xff);
        return ipString;
    }

    static String hostIPAdress = "0.0.0.0";

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    @Override
    public void onResume() {
        super.onResume();
        PluginWrapper.onResume(this);
        MCAgent.onResume(this);
    }

    @Override
    public void onPause() {
        // Queued before the superclass pauses, so the entry exists even if the pause tears
        // anything down.
        log("Activity.onPause()");
        super.onPause();
        PluginWrapper.onPause(this);
        MCAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PluginWrapper.onDestroy(this);
        MCAgent.onDestroy(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is sent to the focused GL surface view and reported as handled, so the superclass's
        // default back handling is skipped; other keys fall through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mGLSurfaceView.requestFocus();
                mGLSurfaceView.onKeyDown(keyCode, event);
                ret = true;
                break;
            default:
                break;
        }

        if (ret == false) {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = super.onCreateView();

        // The fixed RGB565, 16-bit depth, 8-bit stencil config applies only when
        // fixEGLConfigChooser returns true.
        if (fixEGLConfigChooser()) {
            // RGB565 color, 16-bit depth, 8-bit stencil
            glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        }

        PluginWrapper.setGLSurfaceView(glSurfaceView);

        return glSurfaceView;
    }


    boolean fixEGLConfigChooser() {
        boolean bret = false;

        // True for system versions below 14, or for a device whose model is exactly "Nexus 7" and
        // whose brand is exactly "google"; the comparison is case-sensitive.
        boolean slowSystem = DeviceUtils.getSystemVersion() < 14;
        String phoneModel = DeviceUtils.getPhoneModel();
        String phoneBrand = DeviceUtils.getPhoneBrand();

        Log.d(TAG, "fixEGLConfigChooser()#model=" + phoneModel + ", brand=" + phoneBrand);

        boolean isNexus7 = phoneModel.equals("Nexus 7") && phoneBrand.equals("google");

        if (slowSystem || isNexus7) {
            bret = true;
        }

        return bret;
    }

    /**
     * Returns 0 on success and 1 on any failure, including a path outside the data folder.
     */
    protected int onDynamicLoadNativeLibraries(String dynamicLibraryPath) {
        int bRet = 0;
        try {
            // Only a library inside the app's own data folder is loaded.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            String libraryPath = new File(dynamicLibraryPath).getCanonicalPath();
            if (!libraryPath.startsWith(dataDir)) {
                throw new SecurityException("library outside " + dataDir + ": " + dynamicLibraryPath);
            }
            System.load(libraryPath);
        } catch (Throwable ex) {
            ex.printStackTrace();
            bRet = 1;
        }
        return bRet;
    }

    @Override
    protected int onLoadNativeLibraries() {
        int bRet = 0;
        Intent intent = getIntent();
        String dynamicLibraryPath = intent.getStringExtra(DYNAMIC_LIBRARY_PATH_STRING);

        // Without the extra, the superclass's usual library loading runs.
        if (dynamicLibraryPath == null) {
            bRet = super.onLoadNativeLibraries();
        } else {
            bRet = onDynamicLoadNativeLibraries(dynamicLibraryPath);
        }

        return bRet;
    }

    private static native boolean nativeIsLandScape();

    private static native boolean nativeIsDebug();

    protected static native void nativeReleaseAppDelegate();

    protected static native void nativeRuntimeEnd();

    @Override
    public void destoryRuntime() {
        // The app delegate is released on the UI thread, while terminateRuntime ends the runtime
        // on the GL thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeReleaseAppDelegate();
            }
        });
    }

    public void terminateRuntime() {
        Log.d(TAG, "terminateRuntime");
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeRuntimeEnd();
            }
        });
    }

    public void endCocos() {
        Log.d(TAG, "endCocos");
    }

    /**
     * Receives the JSON string built in init.
     */
    private native void initLaunchParams(String params);

}
