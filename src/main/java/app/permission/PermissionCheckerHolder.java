/*
 * Hands out one shared PermissionChecker, created on the first getInstance call and returned
 * unchanged afterwards, whatever context later calls pass.
 */
package app.permission;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

public class PermissionCheckerHolder {
    private static PermissionCheckerHolder instance = new PermissionCheckerHolder();
    private PermissionChecker checker = null;

    public static @RecentlyNonNull
    PermissionChecker getInstance(@RecentlyNonNull Context context) {
        return instance.createChecker(context);
    }

    private synchronized PermissionChecker createChecker(Context context) {
        if (checker == null) {
            // Prefers the application context, falling back to the given context when that returns
            // null.
            Context ctx = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
            checker = new PermissionChecker(ctx);
        }
        return checker;
    }

}
