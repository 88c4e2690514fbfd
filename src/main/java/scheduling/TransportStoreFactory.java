/*
 * Each get call resolves a Context, an EventStore, a c_2 and a SchedulerConfig from its providers
 * and passes them in that order to newInstance. newInstance forwards them and rejects a null
 * result, so get either returns a JobStore or throws. create only wraps the constructor.
 */
package scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.c_2;

import jobs.JobStore;

import javax.inject.Provider;

import provider.EventStore;

import dagger.internal.Preconditions;
import app.di.ScopedProviderContract;

import config.SchedulerConfig;

/**
 * Supplies the JobStore from SchedulerModule.provideTransportStore.
 */
public final class TransportStoreFactory implements ScopedProviderContract<JobStore> {
  private final Provider<Context> contextProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<c_2> jobSchedulerProvider;

  private final Provider<SchedulerConfig> configProvider;

  /**
   * Only stores the providers; nothing is resolved until get.
   */
  public TransportStoreFactory(
      Provider<Context> contextProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<c_2> jobSchedulerProvider,
      Provider<SchedulerConfig> configProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.jobSchedulerProvider = jobSchedulerProvider;
    this.configProvider = configProvider;
  }

  @Override
  public JobStore get() {
    return newInstance(
        contextProvider.get(),
        eventStoreProvider.get(),
        jobSchedulerProvider.get(),
        configProvider.get());
  }

  public static TransportStoreFactory create(
      Provider<Context> contextProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<c_2> jobSchedulerProvider,
      Provider<SchedulerConfig> configProvider) {
    return new TransportStoreFactory(contextProvider, eventStoreProvider, jobSchedulerProvider, configProvider);
  }

  /**
   * Usable without providers when the four dependencies are already at hand.
   */
  public static JobStore newInstance(
      Context context, EventStore eventStore, c_2 jobScheduler, SchedulerConfig config) {
    // checkNotNull throws a NullPointerException carrying the message below when
    // provideTransportStore returns null.
    return Preconditions.checkNotNull(
        SchedulerModule.provideTransportStore(context, eventStore, jobScheduler, config),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
