package config;

/**
 * Settings for the job scheduler.
 */
public final class SchedulerConfig {
}
