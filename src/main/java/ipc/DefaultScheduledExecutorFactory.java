/*
 * Supplies the default scheduled executors: each one has a single core thread and is wrapped so
 * that callers cannot reconfigure its pool.
 */
package ipc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultScheduledExecutorFactory implements ScheduledExecutorFactory {

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int corePoolSize, int maximumPoolSize) {
        // Always a single-thread pool; the arguments are ignored.
        return Executors.unconfigurableScheduledExecutorService(
                Executors.newScheduledThreadPool(1));
    }
}
