/*
 * Accepts events for sending and, in a task on the injected executor, looks up the backend named
 * by the event, wraps the completion with it and stores the event through the guard executor. The
 * callback learns the outcome: null on success, an IllegalArgumentException for an unknown
 * transport name, or any exception thrown along the way. Storing writes the event and completion
 * to the event store before the job store persists the event.
 */
package scheduling;

import jobs.JobStore;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import runtime.Completion;
import runtime.Event;
import runtime.TransportRuntime;

import backends.Backend;
import backends.BackendRegistry;

import results.ResultCallback;

import provider.EventStore;

import guard.GuardExecutor;

public class DefaultScheduler implements Scheduler {
    /**
     * Logs under TransportRuntime's class name, not this class's.
     */
    private static final Logger logger =
            Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backends;
    private final JobStore jobStore;
    private final EventStore eventStore;
    private final GuardExecutor guardExecutor;

    public DefaultScheduler(
            Executor executor,
            BackendRegistry backends,
            JobStore jobStore,
            EventStore eventStore,
            GuardExecutor guardExecutor) {
        this.executor = executor;
        this.backends = backends;
        this.jobStore = jobStore;
        this.eventStore = eventStore;
        this.guardExecutor = guardExecutor;
    }

    private Object scheduleEvent(Event event, Completion completion) {
        eventStore.store(event, completion);
        jobStore.persist(event, 1);
        return null;
    }

    private void dispatch(Event event, ResultCallback callback, Completion completion) {
        try {
            Backend backend = backends.get(event.getTransportName());
            if (backend == null) {
                String msg = String.format("Transport backend '%s' is not registered",
                        event.getTransportName());
                logger.warning(msg);
                callback.onResult(new IllegalArgumentException(msg));
                return;
            }
            // The backend's wrapped completion, not the caller's, is what gets stored with the
            // event.
            Completion wrapped = backend.wrap(completion);

            guardExecutor.run(() -> scheduleEvent(event, wrapped));
            // Reports success only after guardExecutor.run returns; anything it throws reaches the
            // catch below instead.
            callback.onResult(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onResult(e);
        }
    }

    @Override
    public void send(Event event, Completion completion, ResultCallback callback) {
        // Returns at once; the lookup, the storage and the callback all happen in the executor's
        // task.
        executor.execute(() -> dispatch(event, callback, completion));
    }
}
