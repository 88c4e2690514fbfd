/*
 * Wraps a SharedPreferences int read that returns the default while the key is absent.
 */
package app.flags.data;

import android.content.SharedPreferences;

final class IntegerPrefReader extends PrefReader<Integer> {
    IntegerPrefReader(SharedPreferences prefs, String key, Integer defaultValue) {
        super(() -> prefs.getInt(key, defaultValue));
    }
}
