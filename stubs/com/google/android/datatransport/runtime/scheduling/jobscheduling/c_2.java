// Stand-in for the transport job scheduler (datatransport, not served by any registry; it would
// command the platform's job service): it keeps the latest attempt number per transport.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import runtime.Event;

public class c_2 {
    private final Map<String, Integer> pending = new ConcurrentHashMap<>();

    public void schedule(Event event, int attempt) {
        pending.put(event.getTransportName(), attempt);
    }
}
