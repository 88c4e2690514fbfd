/*
 * Default supplier: each getExecutor call asks SchedulerHolder's factory for another scheduled
 * executor, passing 1 and StatusCodes.VERSION.
 */
package executor;

import ipc.SchedulerHolder;
import ipc.StatusCodes;

import java.util.concurrent.ScheduledExecutorService;

final class DefaultExecutorProvider implements ExecutorProvider.ScheduledExecutorSupplier {
    @Override
    public final ScheduledExecutorService getExecutor() {
        return SchedulerHolder.getFactory().newScheduledExecutor(1, StatusCodes.VERSION);
    }
}
