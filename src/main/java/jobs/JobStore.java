/*
 * Records an event together with an attempt number through persist.
 */
package jobs;

import runtime.Event;

public interface JobStore {
    void persist(Event event, int attempt);
}
