/*
 * Sets user properties and logs events, each tagged with an origin string.
 */
package analytics;

import android.os.Bundle;

public interface AnalyticsConnector {
    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);
}
