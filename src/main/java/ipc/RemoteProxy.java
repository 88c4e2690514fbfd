package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for IPC client-side proxies.
 *
 * <p>Use {@link #newRequestParcel()} to create the outgoing parcel (interface token is
 * automatically written), and {@link #transactParcel(int, Parcel)} to execute the transaction.
 */
public class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel p = Parcel.obtain();
        // Written first so the stub's enforceInterface check finds the matching descriptor.
        p.writeInterfaceToken(descriptor);
        return p;
    }

    /**
     * Always recycles data, so callers must not touch it afterwards. On success the caller owns
     * the returned reply and must recycle it.
     */
    protected final Parcel transactParcel(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(transactionCode, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
