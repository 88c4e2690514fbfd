/*
 * Marker type: a Provider that adds no methods of its own.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProviderContract<T> extends Provider<T> {
}
