package measurement;

import android.os.Bundle;

/**
 * The measurement service that the analytics connector forwards to.
 */
public interface MeasurementSdk {
    void setDataCollectionEnabled(boolean enabled);

    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);
}
