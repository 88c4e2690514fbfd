/*
 * Supplies a c_2 built by MemoryStats.createJobScheduler from the SchedulerConfig that
 * configProvider yields at each get call.
 */
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.c_2;

import javax.inject.Provider;

import dagger.internal.Preconditions;
import app.di.ScopedProviderContract;

import config.SchedulerConfig;

public final class JobSchedulerFactory implements ScopedProviderContract<c_2> {
  private final Provider<SchedulerConfig> configProvider;

  public JobSchedulerFactory(Provider<SchedulerConfig> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public c_2 get() {
    return provideJobScheduler(configProvider.get());
  }

  public static JobSchedulerFactory create(Provider<SchedulerConfig> configProvider) {
    return new JobSchedulerFactory(configProvider);
  }

  public static c_2 provideJobScheduler(SchedulerConfig config) {
    // Dagger's checkNotNull throws a NullPointerException with this message if the factory method
    // returns null, so get never hands out null.
    return Preconditions.checkNotNull(
        MemoryStats.createJobScheduler(config),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
