// Stand-in for the measurement service client (Play measurement; an analytics service is not
// rebuilt): it takes the connector's calls and sends nothing.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementSdk;

public final class t2 implements MeasurementSdk {
    public static t2 r(Context context, String origin, String name, String appId, Bundle options) {
        return new t2();
    }

    public MeasurementSdk o() {
        return this;
    }

    @Override
    public void setDataCollectionEnabled(boolean enabled) {
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
    }
}
