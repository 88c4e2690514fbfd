/*
 * Records suppressed throwables in a SuppressedCache list for each thrown instance, rather than on
 * the Throwable itself, and rejects self suppression.
 */
package app.streams;

/**
 * Built-in suppression strategy that uses a weak-key cache.
 */
final class CacheSuppressionStrategy extends SuppressionStrategy {

  private final SuppressedCache suppressions = new SuppressedCache();

  @Override
  public final void addSuppressed(Throwable thrown, Throwable suppressed) {
    if (suppressed == thrown) {
      throw new IllegalArgumentException("Self suppression is not allowed.", suppressed);
    }
    suppressions.getSuppressed(thrown, /* add= */ true).add(suppressed);
  }


}
