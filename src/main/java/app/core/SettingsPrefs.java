/*
 * Opens the app-private SharedPreferences file named settings, the same file on every call.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {
    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
