/*
 * Closes an input stream, ignoring null and logging any IOException at WARNING instead of throwing
 * it; the class has only static members.
 */
package app.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.CheckForNull;

public final class StreamCloser {
  static final Logger logger = Logger.getLogger(StreamCloser.class.getName());

  public static void closeQuietly(@CheckForNull InputStream closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // logp records the given class and method names as the source rather than inferring them.
      logger.logp(
          Level.WARNING,
          "com.google.common.io.Closeables",
          "close",
          "IOException thrown while closing Closeable.",
          e);
    }
  }

  private StreamCloser() {}
}
