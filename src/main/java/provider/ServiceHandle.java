package provider;

import android.content.Context;

/**
 * The context, database name and schema version that a store opens its database with.
 */
public final class ServiceHandle {
    final Context context;
    final String name;
    final int version;

    ServiceHandle(Context context, String name, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }
}
