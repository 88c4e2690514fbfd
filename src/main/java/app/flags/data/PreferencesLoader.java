/*
 * Opens the private app_flags preferences file only when called, and keeps just the context until
 * then.
 */
package app.flags.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class PreferencesLoader implements Callable<SharedPreferences> {
    private final Context context;

    PreferencesLoader(Context context) {
        this.context = context;
    }

    @Override
    public SharedPreferences call() {
        // MODE_PRIVATE restricts the file to this app.
        return context.getSharedPreferences("app_flags", Context.MODE_PRIVATE);
    }
}
