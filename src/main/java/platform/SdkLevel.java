/*
 * Tells whether the device's API level, from Build.VERSION.SDK_INT, is at least KitKat or at least
 * Oreo.
 */
package platform;

import android.os.Build;

public final class SdkLevel {
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
