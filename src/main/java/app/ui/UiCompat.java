/*
 * Wraps Android calls whose form changed across API levels, branching on Build.VERSION.SDK_INT so
 * callers use one static method per task whatever the device level. The methods keep no state and
 * act only on the Activity, Context, View, DocumentFile or PackageInfo passed in.
 * setStatusBarColorRes resolves a color through getCompatColor before handing it to
 * setStatusBarColor, and setLightStatusBar passes the window's root view to
 * setLightStatusBarIcons.
 */
package app.ui;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class UiCompat {
    /**
     * Returns 0 when granted or below API 23, 1 when denied and a rationale should be shown, and
     * -1 when denied otherwise.
     */
    public static int getPermissionStatus(Activity activity, String androidPermissionName) {
        if(Build.VERSION.SDK_INT>=23 && activity.checkSelfPermission(androidPermissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)) {
                return 1;  // denied, rationale should be shown
            }
            return -1;  // not granted
        }
        return 0; // granted
    }

    public static boolean isNotificationEnabled(Context context) {
        AppOpsManager manager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = applicationInfo.uid;

        try {
            // Finds checkOpNoThrow and OP_POST_NOTIFICATION by reflection; the argument to
            // field.get is ignored because the field is static, and the op is then checked for
            // this app's uid and package.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method method = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Field field = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            int value = (int)field.get(Integer.class);
            Object result = method.invoke(manager, value, uid, pkg);
            if (result instanceof Integer) {
                return ((Integer) result).intValue() == AppOpsManager.MODE_ALLOWED;
            }
        } catch(ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // A reflection failure or a non-Integer result is reported as enabled.
        return true;
    }

    /**
     * getColor with a theme argument exists from API 23; a null theme resolves the color without
     * theme attributes.
     */
    public static int getCompatColor(Context context, int id) {
        if (Build.VERSION.SDK_INT < 23)
            return context.getResources().getColor(id);
        return context.getResources().getColor(id, null);
    }

    /**
     * Same split as getCompatColor, at API 21.
     */
    public static Drawable getCompatDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT < 21)
            return context.getResources().getDrawable(id);
        return context.getResources().getDrawable(id, null);
    }

    public static void deleteAndScan(Context context, DocumentFile f) {
        f.delete();
        // The scan broadcast uses the same URI, so the media index is told about the deleted
        // entry.
        scanMediaFile(context, f);
    }

    public static void scanMediaFile(Context context, DocumentFile f) {
        final Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        i.setData(f.getUri());
        context.sendBroadcast(i);
    }

    /**
     * Below API 23 nothing is requested. Only ungranted permissions are asked for, in one batch
     * with request code 214, and nothing is asked when all are granted.
     */
    public static void requestPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < 23)
            return;
        List<String> requestPermissions = new ArrayList<>();
        for (String perm : permissions) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                requestPermissions.add(perm);
        }
        if (!requestPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[0]),214);
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if(Build.VERSION.SDK_INT<23)
            return;
        Window window = activity.getWindow();
        // Below API 30 the translucent-status flag is cleared, because setStatusBarColor has no
        // visible effect while it is set.
        if (Build.VERSION.SDK_INT < 30)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setStatusBarColorRes(Activity activity, int colorRes) {
        if(Build.VERSION.SDK_INT<23)
            return;
        setStatusBarColor(activity, getCompatColor(activity,  colorRes));
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        setLightStatusBarIcons(activity.getWindow().getDecorView().getRootView(), light);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static void setLightStatusBarIcons(View v, boolean light) {
        if (Build.VERSION.SDK_INT<23)
            return;
        // Before API 30 only the light-status bit is changed: light=true ORs it into the current
        // flags, false masks it out, and other bits are kept.
        if (Build.VERSION.SDK_INT < 30) {
            int flags = v.getSystemUiVisibility();
            v.setSystemUiVisibility(
                    light ?
                            (flags|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) :
                            (flags&(~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR))
            );
        }
        else {
            WindowInsetsController controller = v.getWindowInsetsController();
            if(controller == null)
                return;
            if(light) {
                controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else {
                // setSystemBarsAppearance changes only the bits in the mask, so 0 with this mask
                // clears the light appearance alone.
                controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    // enable == true shows the status bar, false hides it
    public static void setFullScreen(Activity activity, boolean enable) {
        if (activity == null)
            return;
        Window window = activity.getWindow();
        // Below API 30 FLAG_FULLSCREEN hides the status bar; from API 30 the insets controller
        // does it, and a null controller leaves the window as it is.
        if (Build.VERSION.SDK_INT < 30) {
            if (enable)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null)
                return;
            if (enable)
                controller.show(WindowInsets.Type.statusBars());
            else
                controller.hide(WindowInsets.Type.statusBars());
        }
    }

    /**
     * From API 28 getLongVersionCode replaces versionCode and also carries the major version in
     * the upper 32 bits.
     */
    public static long getVersionCodeLong(PackageInfo pinfo) {
        if (Build.VERSION.SDK_INT < 28)
            return pinfo.versionCode;
        return pinfo.getLongVersionCode();
    }
}
