package app.streams;

/**
 * Strategy for attaching a suppressed exception to a thrown one.
 */
abstract class SuppressionStrategy {
  /**
   * Implementations decide whether the suppressed throwable is recorded and where.
   */
  public abstract void addSuppressed(Throwable thrown, Throwable suppressed);
}
