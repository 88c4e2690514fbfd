/*
 * Loads one SharedPreferences instance through PreferencesLoader on first use and returns that
 * cached instance on every later call.
 */
package app.flags.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.Tasks;

public final class PreferencesHolder {
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences(Context ctx) throws Exception {
        // If the loader throws, nothing is cached and the exception reaches the caller, so the
        // next call tries again.
        synchronized (SharedPreferences.class) {
            if (preferences == null)
                preferences = Tasks.call(new PreferencesLoader(ctx));
            return (preferences);
        }
    }
}
