package app.flags.data;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class LongPrefReader implements Callable<Long> {
    private final SharedPreferences prefs;
    private final String key;
    private final Long defaultValue;

    LongPrefReader(SharedPreferences prefs, String key, Long defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public Long call() {
        return prefs.getLong(key, defaultValue);
    }
}
