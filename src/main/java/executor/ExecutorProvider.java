/*
 * Holds one ScheduledExecutorSupplier per process. It is created lazily as a
 * DefaultExecutorProvider on the first getInstance call under the class lock, and later calls
 * return that same supplier.
 */
package executor;

import androidx.annotation.RecentlyNonNull;

import java.util.concurrent.ScheduledExecutorService;

@Deprecated
public class ExecutorProvider {
    private static ScheduledExecutorSupplier provider;

    public interface ScheduledExecutorSupplier {
        @Deprecated
        @RecentlyNonNull
        ScheduledExecutorService getExecutor();
    }

    @Deprecated
    @RecentlyNonNull
    public static synchronized ScheduledExecutorSupplier getInstance() {
        synchronized (ExecutorProvider.class) {
            if (provider == null) {
                provider = new DefaultExecutorProvider();
            }
            return provider;
        }
    }
}
