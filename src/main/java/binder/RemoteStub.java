/*
 * Server-side base for a binder interface: the constructor registers this object under the
 * descriptor, and onTransact checks the interface token on call codes up to LAST_CALL_TRANSACTION
 * before handing the call to dispatchTransaction.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor){
        attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean processed = false;
        // Codes above that range go to Binder's own handling first; only when it returns false
        // does dispatchTransaction still see them.
        if (code <= LAST_CALL_TRANSACTION)
            data.enforceInterface(this.getInterfaceDescriptor());
        else processed = super.onTransact(code, data, reply, flags);
        if (processed) return true;
        return dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags){
        throw null;  // To override
    }
}
