/*
 * Component-registered HeartbeatInfo that reads due heartbeats from HeartbeatStorage. The
 * component declares Context and a set of HeartbeatListener as required dependencies and builds
 * the instance through create. create wraps storage creation in a Lazy provider. getHeartbeatType
 * makes the storage's per-SDK and global checks at one shared timestamp and merges them into a
 * single type.
 */
package app.heartbeat;

import android.content.Context;

import app.components.Component;
import app.components.ComponentContainer;
import app.components.Dependency;
import app.components.Lazy;
import javax.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatInfoImpl implements HeartbeatInfo {
    /**
     * Gives every executor thread the same fixed name.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return HeartbeatInfoImpl.createThread(r);
        }
    };
    private Provider<HeartbeatStorage> provider;

    public static Component<HeartbeatInfo> component() {
        return Component.builder(HeartbeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.requiredSet(HeartbeatListener.class)).factory(HeartbeatInfoImpl::create).build();
    }

    private static HeartbeatInfo create(ComponentContainer componentContainer) {
        return new HeartbeatInfoImpl(componentContainer.get(Context.class), componentContainer.setOf(HeartbeatListener.class));
    }

    private HeartbeatInfoImpl(Context context, Set<HeartbeatListener> set) {
        // The pool has no core threads and at most one worker, which ends after 30 idle seconds.
        // Its unbounded queue makes queued tasks run one at a time.
        this(new Lazy(() -> createStorage(context)), set, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    HeartbeatInfoImpl(Provider<HeartbeatStorage> provider2, Set<HeartbeatListener> set, Executor executor) {
        this.provider = provider2;
    }

    private static HeartbeatStorage createStorage(Context context) {
        return HeartbeatStorage.getInstance(context);
    }

    private static Thread createThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    public HeartbeatType getHeartbeatType(String str) {
        // A single timestamp is taken so both checks judge the same moment.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendForSdk = this.provider.get().shouldSendForSdk(str, currentTimeMillis);
        boolean shouldSendGlobal = this.provider.get().shouldSendGlobal(currentTimeMillis);
        // Both due gives COMBINED (code 3), only global gives GLOBAL (2), only per-SDK gives SDK
        // (1), and neither gives NONE (0).
        if (shouldSendForSdk && shouldSendGlobal) {
            return HeartbeatType.COMBINED;
        }
        if (shouldSendGlobal) {
            return HeartbeatType.GLOBAL;
        }
        if (shouldSendForSdk) {
            return HeartbeatType.SDK;
        }
        return HeartbeatType.NONE;
    }
}
