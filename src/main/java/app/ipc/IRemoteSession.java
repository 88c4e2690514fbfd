/*
 * Binder interface with two calls that each take a wrapped argument, a key, an int and a wrapped
 * default, return a wrapped result, and may throw RemoteException.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import app.wrapper.ObjectWrapper;

public interface IRemoteSession extends IInterface {
    ObjectWrapper getFlagWithFallback(ObjectWrapper flagIntent, String key, int defaultInt, ObjectWrapper defaultWrapper) throws RemoteException;

    ObjectWrapper getNamedFlag(ObjectWrapper flagIntent, String key, int defaultInt, ObjectWrapper defaultWrapper) throws RemoteException;
}
