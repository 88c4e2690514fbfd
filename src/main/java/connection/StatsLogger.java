/*
 * A deprecated singleton whose two logging methods have empty bodies. Every call, including the
 * timestamp variant, returns at once without reading or storing any argument.
 */
package connection;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

@Deprecated
public class StatsLogger {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static StatsLogger instance = new StatsLogger();

    @RecentlyNonNull
    public static StatsLogger getInstance() {
        return instance;
    }

    public void logStats(@RecentlyNonNull Context context, @RecentlyNonNull String dataString, @RecentlyNonNull int value, @RecentlyNonNull String source, @RecentlyNonNull String desc, @RecentlyNonNull String path, @RecentlyNonNull int trackingId, @RecentlyNonNull List<String> paths) {
    }

    public void logStatsWithTimestamp(@RecentlyNonNull Context context, @RecentlyNonNull String dataString, @RecentlyNonNull int value, @RecentlyNonNull String source, @RecentlyNonNull String desc, @RecentlyNonNull String path, @RecentlyNonNull int trackingId, @RecentlyNonNull List<String> paths, @RecentlyNonNull long timestamp) {
    }
}
