/*
 * Wraps a SharedPreferences boolean read that returns the default while the key is absent.
 */
package app.flags.data;

import android.content.SharedPreferences;

final class BooleanPrefReader extends PrefReader<Boolean> {
    BooleanPrefReader(SharedPreferences prefs, String key, Boolean defaultValue) {
        super(() -> prefs.getBoolean(key, defaultValue));
    }
}
