/*
 * Builds ScheduledExecutorService instances from a core pool size and a maximum pool size.
 */
package ipc;

import java.util.concurrent.ScheduledExecutorService;

public interface ScheduledExecutorFactory {
    ScheduledExecutorService newScheduledExecutor(int corePoolSize, int maximumPoolSize);
}
