package provider;

import android.content.Context;

import app.di.ScopedProviderContract;

import javax.inject.Provider;

/**
 * Provider for ServiceHandle that asks all three providers for fresh values on every get() call.
 */
public final class ServiceFactory implements ScopedProviderContract<ServiceHandle> {
    private final Provider<Context> contextProvider;
    private final Provider<String> stringProvider;
    private final Provider<Integer> intProvider;

    public ServiceFactory(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    public static ServiceFactory create(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        return new ServiceFactory(contextProvider, stringProvider, intProvider);
    }

    /**
     * Builds a ServiceHandle straight from already-resolved values, without going through any
     * provider.
     */
    public static ServiceHandle build(Context context, String stringValue, int intValue) {
        return new ServiceHandle(context, stringValue, intValue);
    }

    @Override
    public ServiceHandle get() {
        // Unboxing with intValue() means a null from intProvider throws NullPointerException here.
        return build(contextProvider.get(), stringProvider.get(), intProvider.get().intValue());
    }
}
