/*
 * Wraps a stream so that read, skip and available all count down one shared byte budget. Once the
 * budget reaches zero, every read returns -1 without calling the wrapped stream. Marks are
 * refused.
 */
package app.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the given number of bytes from the wrapped stream, then reports end of stream.
 */
final class LimitInputStream extends FilterInputStream {
    /**
     * Bytes still allowed. Each byte read or skipped lowers it, and it never goes below zero.
     */
    private long left;

    LimitInputStream(InputStream in, long limit) {
        super(in);
        left = limit;
    }

    @Override
    public int available() throws IOException {
        // The cast cannot overflow, because the minimum is never larger than the int that
        // in.available() returned.
        return (int) Math.min(in.available(), left);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        if (left == 0) {
            return -1;
        }
        int result = in.read();
        if (result != -1) {
            --left;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (left == 0) {
            return -1;
        }
        // The request is cut to the budget. For example, len 10 with 4 left asks the wrapped
        // stream for only 4 bytes.
        int result = in.read(b, off, (int) Math.min(len, left));
        if (result != -1) {
            left -= result;
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    @Override
    public long skip(long n) throws IOException {
        // The skip is also capped by the budget, so with 0 left it skips nothing and returns 0.
        long skipped = in.skip(Math.min(n, left));
        left -= skipped;
        return skipped;
    }
}
