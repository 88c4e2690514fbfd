package app.flags.data;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class IntegerPrefReader implements Callable<Integer> {
    private final SharedPreferences prefs;
    private final String key;
    private final Integer defaultValue;

    IntegerPrefReader(SharedPreferences prefs, String key, Integer defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public Integer call() {
        return prefs.getInt(key, defaultValue);
    }
}
