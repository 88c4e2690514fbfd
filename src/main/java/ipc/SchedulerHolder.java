/*
 * Holds the process-wide executor factory in a volatile static field, which starts as the
 * single-thread default.
 */
package ipc;

public final class SchedulerHolder {
    private static volatile ScheduledExecutorFactory factory =
            new DefaultScheduledExecutorFactory();

    public static ScheduledExecutorFactory getFactory() {
        return factory;
    }

}
