/*
 * Client-side binder proxy that turns each interface call into a numbered transaction against the
 * remote service. RemoteProxy builds each request and checks the reply for a remote exception.
 */
package app.advertising.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.os.ParcelCompat;

public final class AdvertisingIdProxy extends RemoteProxy implements AdvertisingIdInterface {
    AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public final String getId() throws RemoteException {
        // Code 1 sends only the interface token. The string after the exception header is the
        // identifier, and this method recycles the reply because ownership passes to it.
        Parcel reply = transactAndReadException(1, obtainRequestParcel());
        String readString = reply.readString();
        reply.recycle();
        return readString;
    }

    public final boolean isLimitAdTrackingEnabled(boolean enabled) throws RemoteException {
        Parcel obtainRequestParcel = obtainRequestParcel();
        // The request always carries true, whatever the argument is.
        ParcelCompat.writeBoolean(obtainRequestParcel, true);
        // Code 2 replies with one boolean, read after the exception header.
        Parcel reply = transactAndReadException(2, obtainRequestParcel);
        boolean readBoolean = ParcelCompat.readBoolean(reply);
        reply.recycle();
        return readBoolean;
    }
}
