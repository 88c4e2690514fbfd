package app.flags.data;

import java.util.concurrent.Callable;

/**
 * Reads one preference when called; each typed reader hands in the read with its getter.
 */
class PrefReader<T> implements Callable<T> {
    private final Callable<T> read;

    PrefReader(Callable<T> read) {
        this.read = read;
    }

    @Override
    public T call() throws Exception {
        return read.call();
    }
}
