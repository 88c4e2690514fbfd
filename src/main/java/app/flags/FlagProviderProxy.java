package app.flags;

import android.os.IBinder;

import app.common.RemoteStub;

public final class FlagProviderProxy extends RemoteStub implements FlagProvider {
    /**
     * Binder proxy. The string is the interface descriptor passed to RemoteStub.
     */
    FlagProviderProxy(IBinder binder) {
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }
}
