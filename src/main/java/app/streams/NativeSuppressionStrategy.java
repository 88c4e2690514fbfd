/*
 * Attaches suppressed exceptions directly through Throwable.addSuppressed.
 */
package app.streams;

final class NativeSuppressionStrategy extends SuppressionStrategy {

  @Override
  public final void addSuppressed(Throwable thrown, Throwable suppressed) {
    thrown.addSuppressed(suppressed);
  }

}
