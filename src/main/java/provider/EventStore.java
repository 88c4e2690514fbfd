/*
 * Stores an event together with the Completion passed with it.
 */
package provider;

import runtime.Completion;
import runtime.Event;

public interface EventStore {
    void store(Event event, Completion completion);
}
