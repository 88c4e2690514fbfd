package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for IPC server-side stubs.
 *
 * <p>Override {@link #dispatchTransaction(int, Parcel, Parcel, int)} to handle
 * transaction codes that are not handled by {@code Binder} itself.
 */
public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String interfaceDescriptor) {
        this.attachInterface(this, interfaceDescriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION go to Binder's own handling first; lower codes are
        // treated as interface calls.
        boolean isStandardTransaction = (code > LAST_CALL_TRANSACTION);
        boolean handled;
        if (isStandardTransaction) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // Interface calls must start with the descriptor token written by the proxy; a
            // mismatch makes enforceInterface throw.
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        if (handled)
            return true;
        return dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses override this; returning false reports the code as unhandled.
     */
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        return false;
    }
}
