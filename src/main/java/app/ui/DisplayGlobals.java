package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

/**
 * Provide application context and display information.
 * <p>
 * This class provides floating point density and integer type of minimum layout size.
 * The latter parameter is used to decide whether landscape orientation is supported.
 */
@SuppressWarnings({"JavadocReference", "JavadocBlankLines"})
public class DisplayGlobals {
    // Created lazily by getInstance; clearContext drops it, and the next instance starts with zero
    // density and pid and landscape unsupported.
    private static DisplayGlobals instance;

    @SuppressLint("StaticFieldLeak")
    private Context appContext;
    private float density;
    private int minScreenSize;
    private boolean landscapeSupported;
    private int pid;

    /**
     * Show a Toast. This method ensures the Toast appears at the center of the screen.
     *
     * @param context Generally an activity context.
     * @param msg Message to show.
     * @param duration Toast length: either LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToast(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        // "0,0": put toast at the center of screen
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public DisplayGlobals() {
        density = 0;
        minScreenSize = 0;
        landscapeSupported = false;
        pid = 0;
        appContext = null;
    }

    /**
     * Clear the application context. This prevents a potential memory leak.
     * Until this method is called, the application context is held by the {@link DisplayGlobals} instance.
     */
    public static void clearContext() {
        // Dropping the whole instance resets density, pid and landscapeSupported too, so init must
        // run again before dpToPx gives nonzero values.
        if (instance != null) {
            instance.appContext = null;
            instance = null;
        }
    }

    /**
     * Get the application-level context.
     * Variables in this context lives as long as the application itself.
     *
     * @return Application-level context.
     */
    public static Context getContext() {
        return getInstance().appContext;
    }

    /**
     * Get a floating-point display density.
     *
     * @return Floating-point density, the number of pixels per dp.
     */
    public static float getDensity() {
        return getInstance().density;
    }

    /**
     * Convert dp size to px
     *
     * @param dp Size in dp for scale conversion.
     * @return Size in px converted.
     */
    public static float dpToPx(float dp) {
        // Zero density means init has not run since start or clearContext. The trace is only
        // printed, and the result is 0.
        if (getInstance().density == 0.f) {
            new Exception("Global variables not prepared: dp").printStackTrace();
        }
        return dp * getInstance().density;
    }

    /**
     * Get a single shared instance.
     *
     * @return Single global instance.
     */
    public static DisplayGlobals getInstance() {
        if (instance == null) {
            instance = new DisplayGlobals();
        }
        return instance;
    }

    /**
     * Get the process ID of this application's process.
     *
     * @return Process ID of this application, or 0 if it was not found.
     */
    public static int getPid() { return getInstance().pid; }

    /**
     * Initialize display globals.
     *
     * @param context Activity context. This value is converted to the application-level context for long-term variable use.
     * @return Initialized instance.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static DisplayGlobals init(Context context) {
        getInstance().appContext = context.getApplicationContext();
        getInstance().appContext = context.getApplicationContext();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // getRunningAppProcesses may return null. Only the process named exactly like the
            // package matches, so pid stays 0 if none is found.
            List<ActivityManager.RunningAppProcessInfo> pList = am.getRunningAppProcesses();
            if (pList != null) {
                String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo procInfo : pList) {
                    if (packageName.equals(procInfo.processName)) {
                        getInstance().pid = procInfo.pid;
                    }
                }
            }
        }

        // The debug flag defaults to false when the "settings" preferences lack "debugMode".
        LogConfig.verbose = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("debugMode", false);
        if (LogConfig.verbose) { Log.e("DS_Common", "Running on debug mode"); }

        DisplayMetrics dim = context.getResources().getDisplayMetrics();
        // The short side in pixels decides landscape support, matching the sw600dp qualifier.
        int shortAxis = Math.min(dim.widthPixels, dim.heightPixels);
        getInstance().minScreenSize = shortAxis;
        // Density must be stored before dpToPx runs below. Otherwise the first init converts 600dp
        // with density 0, and every screen counts as landscape-capable.
        getInstance().density = dim.density;
        // Example: density 2.0 makes 600dp = 1200px, so a 1080x2400 screen (short side 1080) stays
        // portrait-only.
        getInstance().landscapeSupported = getInstance().minScreenSize > DisplayGlobals.dpToPx(600);  //sw600dp
        if (LogConfig.verbose) { Log.i("DS_Common", "Landscape mode " + (getInstance().landscapeSupported? "" : "not ") + "supported (" + getInstance().minScreenSize / getInstance().density + "dp)"); }
        Log.i("DS_Common", "Global variable prepared: " +context.getPackageName());
        Log.v("DS_Common", "Display info: " +dim.widthPixels +"x" +dim.heightPixels +" (" +dim.densityDpi +" dip: x" +getInstance().density +")");
        return getInstance();
    }

    /**
     * Let the user rotate the screen when landscape is supported, otherwise keep it in portrait.
     *
     * @param activity Activity whose orientation is set.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public static void lockOrientation(Activity activity) {
        // Before init, landscapeSupported is false, so activities are held in portrait.
        if (getInstance().landscapeSupported) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
