/*
 * Process-wide singleton over the heartbeat preferences file. Each shouldSend method checks its
 * key's stored time; when none is stored or a day has passed, it stores the new time and returns
 * true.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last heartbeat per SDK and for the app, so each is sent at most once a day.
 */
class HeartbeatStorage {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static HeartbeatStorage instance;
    private final SharedPreferences prefs;

    private HeartbeatStorage(Context context) {
        prefs = context.getSharedPreferences("heartbeat", Context.MODE_PRIVATE);
    }

    static synchronized HeartbeatStorage getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new HeartbeatStorage(context.getApplicationContext());
        }
        return instance;
    }

    synchronized boolean shouldSendForSdk(String sdk, long millis) {
        return markIfDue("sdk:" + sdk, millis);
    }

    synchronized boolean shouldSendGlobal(long millis) {
        return markIfDue("global", millis);
    }

    private boolean markIfDue(String key, long millis) {
        // For example, a stored time of 10:00 and a call at 09:59 the next day is under 24 hours,
        // so this returns false; a call at 10:00 returns true.
        if (prefs.contains(key) && millis - prefs.getLong(key, 0) < DAY_MILLIS) {
            return false;
        }
        // The time is stored as soon as the heartbeat counts as due, and synchronized callers make
        // this check and mark one step.
        prefs.edit().putLong(key, millis).apply();
        return true;
    }
}
