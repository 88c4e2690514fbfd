package app.flags.data;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class BooleanPrefReader implements Callable<Boolean> {
    private final SharedPreferences prefs;
    private final String key;
    private final Boolean defaultValue;

    BooleanPrefReader(SharedPreferences prefs, String key, Boolean defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean call() {
        return prefs.getBoolean(key, defaultValue);
    }
}
