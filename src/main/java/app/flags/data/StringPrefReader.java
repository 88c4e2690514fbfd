package app.flags.data;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class StringPrefReader implements Callable<String> {
    private final SharedPreferences prefs;
    private final String key;
    private final String defaultValue;

    StringPrefReader(SharedPreferences prefs, String key, String defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String call() {
        return prefs.getString(key, defaultValue);
    }
}
