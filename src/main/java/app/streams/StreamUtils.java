package app.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Queue;

public final class StreamUtils {

  private static final int BUFFER_SIZE = 8192;

  // Upper bound for the length of the returned array
  private static final int MAX_ARRAY_LEN = Integer.MAX_VALUE - 8;

  static {
    new StreamInitializer();
  }

  /**
   * Reads to EOF into buffers that double from 8192 bytes (8192, 16384, 32768, ...), so large
   * inputs take few reads and one final copy. If more than MAX_ARRAY_LEN bytes are available, it
   * throws OutOfMemoryError.
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    Queue<byte[]> bufs = new ArrayDeque<>(20);
    int buffSize = BUFFER_SIZE;
    int totalLen = 0;
    do {
      int remaining = MAX_ARRAY_LEN - totalLen;
      if (remaining <= 0) {
        // check for EOF before giving up
        if (in.read() != -1) {
          throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        break;
      }
      // The last buffer is cut to the room left, so totalLen never passes MAX_ARRAY_LEN.
      int bufLen = Math.min(buffSize, remaining);

      byte[] buf = new byte[bufLen];

      bufs.add(buf);

      int off = 0;
      // A read may return fewer bytes than asked, so this loops until the buffer is full or EOF.
      do {
        int read = in.read(buf, off, bufLen - off);
        if (read == -1) {
          return concatBuffers(bufs, totalLen);
        }
        off += read;
        totalLen += read;
      } while (off < bufLen);

      // Double the size of each new buffer, clamped to the int range
      long doubled = buffSize * 2L;
      if (doubled > Integer.MAX_VALUE) {
        buffSize = Integer.MAX_VALUE;
      } else if (doubled < Integer.MIN_VALUE) {
        buffSize = Integer.MIN_VALUE;
      } else {
        buffSize = (int) doubled;
      }
    } while (true);
    // Reached only when exactly MAX_ARRAY_LEN bytes were read and the probe read saw EOF.
    return concatBuffers(bufs, MAX_ARRAY_LEN);
  }

  public static InputStream limit(InputStream in, long limit) {
    return new LimitInputStream(in, limit);
  }

  /**
   * Returns a byte array that is a concatenation of all the byte arrays in the
   * given queue (up to a total of {@code totalLen} bytes).
   */
  private static byte[] concatBuffers(Queue<byte[]> bufs, int totalLen) {
    // The last buffer may be only partly filled. For example, buffers of 8192 and 16384 bytes with
    // totalLen 10000 copy 8192 and then 1808.
    byte[] result = new byte[totalLen];
    int remaining = totalLen;

    while (remaining > 0) {
      byte[] buf = bufs.remove();
      int bytesToCopy = Math.min(remaining, buf.length);
      int resultOffset = totalLen - remaining;
      System.arraycopy(buf, 0, result, resultOffset, bytesToCopy);
      remaining -= bytesToCopy;
    }

    return result;
  }
}
