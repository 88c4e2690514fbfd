package app.components;

import javax.inject.Provider;

/**
 * Asks the wrapped provider once, on the first get(), and keeps the value.
 */
public final class Lazy<T> implements Provider<T> {
    private volatile Provider<T> provider;
    private volatile T instance;

    public Lazy(Provider<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    result = provider.get();
                    instance = result;
                    provider = null;
                }
            }
        }
        return result;
    }
}
