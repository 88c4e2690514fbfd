// Stand-in for the measurement service client (Play measurement, not served by any registry; an
// analytics service is not rebuilt): it keeps the data-collection switch and sends nothing.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import measurement.MeasurementSdk;

public final class t2 implements MeasurementSdk {
    private volatile boolean dataCollectionEnabled;

    private t2(Bundle options) {
        dataCollectionEnabled = options == null || options.getBoolean("dataCollectionDefaultEnabled", true);
    }

    public static t2 r(Context context, String origin, String name, String appId, Bundle options) {
        return new t2(options);
    }

    public MeasurementSdk o() {
        return this;
    }

    @Override
    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (dataCollectionEnabled) {
            Log.d("Measurement", "user property " + name + " not sent: no measurement service");
        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        if (dataCollectionEnabled) {
            Log.d("Measurement", "event " + name + " not sent: no measurement service");
        }
    }
}
