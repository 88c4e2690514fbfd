/*
 * Gates analytics calls from other components before they reach a MeasurementSdk. getOrCreate
 * builds one process-wide connector lazily. For the default app, it also feeds data-collection
 * toggles from the event subscriber straight into the SDK. setUserProperty and logEvent pass their
 * input through b_2 checks and drop anything rejected without telling the caller.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.t2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.b_2;

import events.EventSubscriber;

import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementSdk;

import validation.DataCollectionEvent;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private static volatile AnalyticsConnector instance;
    final MeasurementSdk analytics;

    AnalyticsConnectorImpl(MeasurementSdk analytics) {
        Preconditions.checkNotNull(analytics);
        this.analytics = analytics;
        new ConcurrentHashMap<>();
    }

    public static AnalyticsConnector getOrCreate(FirebaseApp firebaseApp, Context context, EventSubscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking on the volatile field means only the first successful call builds
        // the connector. Later calls return that same connector; their firebaseApp, context and
        // subscriber are null-checked but otherwise unused.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only for the default app are the listener registered and the data-collection
                    // default put in the bundle.
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run delivers each event on the publishing thread. The handler
                        // locks the same class monitor, so an event arriving from another thread
                        // during creation waits until instance is assigned below.
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run, event -> {
                            boolean enabled = event.getPayload().enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).analytics.setDataCollectionEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(t2.r(context, null, null, null, bundle).o());
                }
            }
        }
        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // Both checks must pass. A rejected origin or name is dropped with no error or return
        // value to the caller.
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.e(origin, name)) {
            return;
        }
        this.analytics.setUserProperty(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one before validation, so b_2.c, b_2.b, b_2.a and the SDK
        // never receive null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.c(name, bundle)) {
            return;
        }
        if (b_2.b(origin, name, bundle)) {
            b_2.a(origin, name, bundle);
            this.analytics.logEvent(origin, name, bundle);
        }
    }
}
