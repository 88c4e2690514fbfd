// Stand-in for the analytics connector's checks (an internal part of Firebase analytics, whose
// service is not rebuilt): origins, names and parameters must be present and not empty.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;
import android.text.TextUtils;

public final class b_2 {
    /** Whether the origin may send. */
    public static boolean d(String origin) {
        return !TextUtils.isEmpty(origin);
    }

    /** Whether the origin may set the user property. */
    public static boolean e(String origin, String name) {
        return d(origin) && !TextUtils.isEmpty(name);
    }

    /** Whether the event name and its parameters may be logged. */
    public static boolean c(String name, Bundle params) {
        return !TextUtils.isEmpty(name) && params != null;
    }

    /** Whether the origin may log the event. */
    public static boolean b(String origin, String name, Bundle params) {
        return d(origin) && c(name, params);
    }

    /** Prepares the parameters just before the event is logged; the stand-in leaves them as they are. */
    public static void a(String origin, String name, Bundle params) {
    }
}
