/*
 * Sends an event with its Completion and reports the outcome to a ResultCallback.
 */
package scheduling;

import results.ResultCallback;
import runtime.Completion;
import runtime.Event;

public interface Scheduler {
    void send(Event event, Completion completion, ResultCallback callback);
}
