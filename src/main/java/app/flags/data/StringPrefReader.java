/*
 * Wraps a SharedPreferences string read that returns the default while the key is absent.
 */
package app.flags.data;

import android.content.SharedPreferences;

final class StringPrefReader extends PrefReader<String> {
    StringPrefReader(SharedPreferences prefs, String key, String defaultValue) {
        super(() -> prefs.getString(key, defaultValue));
    }
}
