/*
 * Provider-backed factory that builds ServiceHandle objects from a context, a name and a version.
 * The constructor and create only store the three providers. get pulls a fresh value from each
 * provider on every call and passes them to build, so each call returns a new handle.
 */
package provider;

import android.content.Context;

import app.di.ScopedProviderContract;

import javax.inject.Provider;

public final class ServiceFactory implements ScopedProviderContract<ServiceHandle> {
    private final Provider<Context> contextProvider;
    private final Provider<String> nameProvider;
    private final Provider<Integer> versionProvider;

    public ServiceFactory(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.versionProvider = versionProvider;
    }

    public static ServiceFactory create(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
        return new ServiceFactory(contextProvider, nameProvider, versionProvider);
    }

    /**
     * build can also be called directly with plain values, without going through any provider.
     */
    public static ServiceHandle build(Context context, String name, int version) {
        return new ServiceHandle(context, name, version);
    }

    @Override
    public ServiceHandle get() {
        // Unboxing with intValue() means a null from versionProvider throws NullPointerException here.
        return build(contextProvider.get(), nameProvider.get(), versionProvider.get().intValue());
    }
}
