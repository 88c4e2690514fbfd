package app.components;

import javax.inject.Provider;

/**
 * Asks the wrapped provider once, on the first get(), and keeps the value.
 */
public final class Lazy<T> implements Provider<T> {
    private final Provider<T> provider;
    private T instance;

    public Lazy(Provider<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized T get() {
        if (instance == null) {
            instance = provider.get();
        }
        return instance;
    }
}
