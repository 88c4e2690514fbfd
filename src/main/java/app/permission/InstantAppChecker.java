package app.permission;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import platform.SdkLevel;

/**
 * Detects whether this app runs as an instant app, caching the result per application context.
 */
public class InstantAppChecker {
    private static Context cachedContext;
    private static Boolean cachedResult;

    /**
     * The cache holds one entry keyed by application-context identity, so another application
     * context forces a fresh lookup. Synchronization keeps cachedContext and cachedResult
     * consistent with each other.
     */
    public synchronized static  @RecentlyNonNull boolean isInstantApp(@RecentlyNonNull Context context) {
        Context appContext = context.getApplicationContext();
        if (cachedContext != null && cachedResult != null && cachedContext == appContext) {
            return cachedResult;
        } else {
            cachedResult = null;
            if (SdkLevel.isAtLeastOreo()) {
                cachedResult = appContext.getPackageManager().isInstantApp();
            } else {
                // Older platforms: the instant apps runtime class is only present inside an instant app
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedResult = true;
                } catch (ClassNotFoundException e) {
                    cachedResult = false;
                }
            }

            // The context is stored only after a result exists, so a failed lookup leaves no
            // context paired with a stale result.
            cachedContext = appContext;
            return cachedResult;
        }
    }
}
