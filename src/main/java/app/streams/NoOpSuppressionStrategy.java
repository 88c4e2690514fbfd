/*
 * Discards every suppressed exception; addSuppressed does nothing.
 */
package app.streams;

final class NoOpSuppressionStrategy extends SuppressionStrategy {

  @Override
  public final void addSuppressed(Throwable thrown, Throwable suppressed) {
    return;
  }

}
