/*
 * Wraps a SharedPreferences long read that returns the default while the key is absent.
 */
package app.flags.data;

import android.content.SharedPreferences;

final class LongPrefReader extends PrefReader<Long> {
    LongPrefReader(SharedPreferences prefs, String key, Long defaultValue) {
        super(() -> prefs.getLong(key, defaultValue));
    }
}
