/*
 * Wraps Context.bindService and unbindService behind a process-wide singleton that remembers which
 * ServiceConnection objects are currently bound. Binding records the connection before calling the
 * platform and drops it again if binding fails or throws, so the map holds only connections that
 * bound. Unbinding looks the connection up, unbinds it and forgets it. Connections of type
 * UntrackedServiceConnection bypass the map in both directions.
 */
package connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import services.UntrackedServiceConnection;

import util.PackageUtils;

public class ConnectionTracker {
    @Nullable
    private static volatile ConnectionTracker instance = null;
    private static final Object instanceLock = new Object();
    /**
     * Each entry maps a connection to itself. Keys are matched by ServiceConnection equals and
     * hashCode.
     */
    private ConcurrentHashMap<ServiceConnection, ServiceConnection> connectionMap = new ConcurrentHashMap<>();

    private ConnectionTracker() {
    }

    @RecentlyNonNull
    public static ConnectionTracker getInstance() {
        // Double-checked locking on the volatile field creates the tracker only once.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return Preconditions.checkNotNull(instance);
    }

    @SuppressLint({"UntrackedBindService"})
    private final boolean doBind(Context context, String localClassName, Intent intent, ServiceConnection connection, int flags, boolean forceTracking) {
        String packageName = intent.getComponent() == null ? null : intent.getComponent().getPackageName();
        // A target package that PackageUtils reports as stopped is refused before anything is
        // recorded. An intent with no explicit component skips this check.
        if (packageName != null && PackageUtils.isPackageStopped(context, packageName)) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        boolean bound;
        if (shouldTrackConnection(connection)) {
            // putIfAbsent keeps the first registration. If a different but equal connection is
            // already present, this is only logged and the bind still goes ahead.
            ServiceConnection currentConnection = this.connectionMap.putIfAbsent(connection, connection);
            if (!(currentConnection == null || connection == currentConnection)) {
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", new Object[]{connection, localClassName, intent.getAction()}));
            }
            try {
                bound = context.bindService(intent, connection, flags);
            } catch (Throwable e) {
                // The entry is removed before the error is rethrown, so a bind that throws leaves
                // no record behind.
                this.connectionMap.remove(connection, connection);
                throw e;
            }
            if (!bound) {
                this.connectionMap.remove(connection, connection);
            }
            return bound;
        } else {
            return context.bindService(intent, connection, flags);
        }
    }

    private static boolean shouldTrackConnection(ServiceConnection connection) {
        return !(connection instanceof UntrackedServiceConnection);
    }

    @RecentlyNonNull
    public boolean bindService(@RecentlyNonNull Context context, @RecentlyNonNull Intent service, @RecentlyNonNull ServiceConnection conn, @RecentlyNonNull int flags) {
        // The context's class name is used only in the duplicate-binding warning.
        return bindWithName(context, context.getClass().getName(), service, conn, flags);
    }

    @SuppressLint({"UntrackedBindService"})
    public void unbindService(@RecentlyNonNull Context context, @RecentlyNonNull ServiceConnection connection) {
        // A tracked connection is unbound through the stored instance, and its entry is removed in
        // finally even when the platform rejects the unbind. Both branches swallow
        // IllegalArgumentException and IllegalStateException, so unbinding a connection that is
        // not bound does not throw.
        if (shouldTrackConnection(connection) && this.connectionMap.containsKey(connection)) {
            try {
                context.unbindService(this.connectionMap.get(connection));
            } catch (IllegalArgumentException | IllegalStateException e) {
            } finally {
                this.connectionMap.remove(connection);
            }
        } else {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException | IllegalStateException e2) {
            }
        }
    }

    @RecentlyNonNull
    public final boolean bindWithName(@RecentlyNonNull Context context, @RecentlyNonNull String localClassName, @RecentlyNonNull Intent intent, @RecentlyNonNull ServiceConnection connection, @RecentlyNonNull int flags) {
        return doBind(context, localClassName, intent, connection, flags, true);
    }
}
