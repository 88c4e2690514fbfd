package scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.c_2;

import config.SchedulerConfig;
import jobs.JobStore;
import provider.EventStore;

final class SchedulerModule {
    /**
     * The store hands each persisted event to the job scheduler.
     */
    static JobStore provideTransportStore(Context context, EventStore eventStore, c_2 jobScheduler, SchedulerConfig config) {
        return jobScheduler::schedule;
    }
}
