/*
 * Service-side base for the advertising-ID binder interface, passing RemoteStub the same
 * descriptor that the proxy writes as its interface token.
 */
package app.advertising.ipc;

import android.os.IBinder;
import android.os.IInterface;

import ipc.RemoteStub;

public abstract class AdvertisingIdStub extends RemoteStub implements AdvertisingIdInterface {
    public AdvertisingIdStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    /**
     * Returns null for a null binder. If the binder is in this process and implements the
     * interface, the local object is returned directly. Otherwise the binder is wrapped in an
     * AdvertisingIdProxy for cross-process calls.
     */
    public static AdvertisingIdInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queryLocalInterface instanceof AdvertisingIdInterface) {
            return (AdvertisingIdInterface) queryLocalInterface;
        }
        return new AdvertisingIdProxy(iBinder);
    }
}
