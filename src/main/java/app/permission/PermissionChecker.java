package app.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.annotation.RecentlyNonNull;

import platform.SdkLevel;

/**
 * A class that provides some common permission and package checking functions.
 */
public class PermissionChecker {
    private final Context context;

    /**
     * Creates a new PermissionChecker that uses the given Context.
     */
    public PermissionChecker(@RecentlyNonNull Context context) {
        this.context = context;
    }

    /**
     * Checks whether the calling process or this app has been granted the given permission.
     *
     * @param permission requested permission.
     * @return PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public @RecentlyNonNull
    int checkSelfPermission(@RecentlyNonNull String permission) {
        // Outside a binder call this checks this app's own grant; inside one it checks the calling
        // process.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Returns whether a particular package has been granted a particular permission.
     *
     * @param permission   name of the permission.
     * @param packageName the package name of the application that is being checked for the permission.
     * @return PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public @RecentlyNonNull
    int checkPackagePermission(@RecentlyNonNull String permission, @RecentlyNonNull String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    /**
     * Returns information about a particular application by a package name of that application.
     *
     * @param packageName the package name of the application you wish to get the information about.
     * @param flags       Additional option flags to modify the data returned.
     * @return information from flags.
     * @throws android.content.pm.PackageManager.NameNotFoundException if a package with the given name cannot be found on the system.
     */
    public @RecentlyNonNull
    ApplicationInfo getAppInfo(@RecentlyNonNull String packageName, @RecentlyNonNull int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Gets the label for an app of given packageName.
     *
     * @param packageName The package name of the application whose label you want.
     * @return The label for the app.
     * @throws PackageManager.NameNotFoundException if packageName is not found (e.g., app is
     *                                               not installed).
     */
    public @RecentlyNonNull
    CharSequence getAppLabel(@RecentlyNonNull String packageName)
            throws PackageManager.NameNotFoundException {
        // Flags are 0 because only the label is needed; an uninstalled package throws
        // NameNotFoundException before any label lookup.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * Returns information about a particular package by a package name of that package.
     *
     * @param packageName the package name of the package you wish to get the information about.
     * @param flags       Additional option flags to modify the data returned.
     * @return information from flags.
     * @throws android.content.pm.PackageManager.NameNotFoundException if a package with the given name cannot be found on the system.
     */
    public @RecentlyNonNull
    PackageInfo getPackInfo(@RecentlyNonNull String packageName, @RecentlyNonNull int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Returns whether the caller is running as an instant app.
     *
     * @return true if caller is running as an instant app.
     */
    public @RecentlyNonNull
    boolean isCallerInstantApp() {
        // getCallingUid returns our own uid when no binder call is in progress, so local calls use
        // the cached self check.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        } else {
            if (SdkLevel.isAtLeastOreo()) {
                // getNameForUid may return null for an unknown uid. Below Oreo, any other caller
                // is always reported as not instant.
                String callingPackage = context.getPackageManager().getNameForUid(Binder.getCallingUid());
                if (callingPackage != null) {
                    return context.getPackageManager().isInstantApp(callingPackage);
                }
            }
            return false;
        }
    }

    /**
     * Determines whether the given package belongs to the given uid.
     *
     * @param uid the uid to check.
     * @param packageName the package name to check.
     * @return true if the package belongs to the uid, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final @RecentlyNonNull
    boolean isPackageOfUid(@RecentlyNonNull int uid, @RecentlyNonNull String packageName) {
        // checkPackage throws SecurityException when the package does not belong to the uid, which
        // becomes false. The NullPointerException below is not caught and reaches the caller.
        if (SdkLevel.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null)
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException se) {
                return false;
            }
        } else {
            // Only this branch treats a null packageName or a uid with no packages as false; the
            // match is exact and case-sensitive.
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packageName == null || packages == null) {
                return false;
            }
            for (int count = 0; count < packages.length; count++) {
                if (packageName.equals(packages[count])) {
                    return true;
                }
            }
            return false;
        }
    }
}
