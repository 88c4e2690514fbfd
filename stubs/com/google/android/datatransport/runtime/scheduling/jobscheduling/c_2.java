// Stand-in for the transport job scheduler (datatransport; it would command the platform's job
// service): it takes the events handed to it and schedules nothing.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import runtime.Event;

public class c_2 {
    public void schedule(Event event, int attempt) {
    }
}
