/*
 * Builds a new c_2 instance on each createJobScheduler call.
 */
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.c_2;

import config.SchedulerConfig;

final class MemoryStats {
    static c_2 createJobScheduler(SchedulerConfig config) {
        return new c_2();
    }
}
