/*
 * Builds DefaultScheduler instances from five injected providers. get reads each provider at call
 * time and passes the results, in constructor order, to newInstance, so every get returns a new
 * scheduler; whether its dependencies are shared depends on what the providers return. create is a
 * static shorthand for the constructor, and newInstance builds a scheduler from ready dependencies
 * without providers.
 */
package scheduling;

import jobs.JobStore;

import javax.inject.Provider;

import java.util.concurrent.Executor;

import provider.EventStore;

import guard.GuardExecutor;

import app.di.ScopedProviderContract;

import backends.BackendRegistry;

public final class DefaultSchedulerFactory implements ScopedProviderContract<DefaultScheduler> {
  /**
   * Providers are stored, not resolved, so nothing is fetched until get is called.
   */
  private final Provider<Executor> executorProvider;

  private final Provider<BackendRegistry> backendsProvider;

  private final Provider<JobStore> jobStoreProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<GuardExecutor> guardExecutorProvider;

  public DefaultSchedulerFactory(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<JobStore> jobStoreProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<GuardExecutor> guardExecutorProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.jobStoreProvider = jobStoreProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.guardExecutorProvider = guardExecutorProvider;
  }

  @Override
  public DefaultScheduler get() {
    return newInstance(
        executorProvider.get(),
        backendsProvider.get(),
        jobStoreProvider.get(),
        eventStoreProvider.get(),
        guardExecutorProvider.get());
  }

  public static DefaultSchedulerFactory create(
      Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider,
      Provider<JobStore> jobStoreProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<GuardExecutor> guardExecutorProvider) {
    return new DefaultSchedulerFactory(executorProvider, backendsProvider, jobStoreProvider, eventStoreProvider, guardExecutorProvider);
  }

  /**
   * Direct construction path, used by get and usable on its own with concrete dependencies.
   */
  public static DefaultScheduler newInstance(
      Executor executor,
      BackendRegistry backends,
      JobStore jobStore,
      EventStore eventStore,
      GuardExecutor guardExecutor) {
    return new DefaultScheduler(executor, backends, jobStore, eventStore, guardExecutor);
  }
}
