package app.flags;

import android.os.IBinder;

import ipc.RemoteProxy;

public final class FlagProviderProxy extends RemoteProxy implements FlagProvider {
    /**
     * Binder proxy. The string is the interface descriptor passed to RemoteProxy.
     */
    FlagProviderProxy(IBinder binder) {
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }
}
