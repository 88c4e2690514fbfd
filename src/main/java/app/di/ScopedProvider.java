/*
 * Wraps a Provider so its value is computed at most once and then returned to every caller. get
 * uses double-checked locking on the volatile instance field, with a private sentinel meaning "not
 * yet computed". The delegate is cleared once a value is cached, and wrap never wraps a
 * ScopedProvider twice.
 */
package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedProvider<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider<T> provider) {
        this.provider = provider;
    }

    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        Preconditions.checkNotNull(delegate);
        // A delegate that is already a ScopedProvider comes back unchanged, so nesting adds no
        // second cache.
        return (delegate instanceof ScopedProvider ? delegate : new ScopedProvider<>(delegate));
    }

    /**
     * Any value is accepted while prevInstance is still the sentinel; after that, a different
     * object throws.
     */
    public static Object checkSameInstance(Object prevInstance, Object newInstance) {
        if (prevInstance != ScopedProvider.UNINITIALIZED) {
            if (prevInstance != newInstance) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + prevInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
            }
        }
        return newInstance;
    }

    @Override
    public T get() {
        // Double-checked lazy initialization; the delegate is released once the value is cached
        Object result = instance;
        if (result == ScopedProvider.UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == ScopedProvider.UNINITIALIZED) {
                    result = provider.get();
                    // Re-reading instance catches a re-entrant call from provider.get() on the
                    // same thread, which the reentrant lock lets through and which may already
                    // have stored a value.
                    instance = checkSameInstance(instance, result);
                    // If provider.get() throws, instance stays the sentinel and provider is kept,
                    // so a later call tries again.
                    provider = null;
                }
            }
        }
        return ((T) result);
    }
}
