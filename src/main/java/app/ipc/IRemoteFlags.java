/*
 * Binder interface for reading flag values across processes. Contexts and results travel as
 * ObjectWrapper, and every call may throw RemoteException. Most methods take a flag name and a
 * default and return either an int or a wrapped object; getVersion takes no arguments.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import app.wrapper.ObjectWrapper;

public interface IRemoteFlags extends IInterface {
    int getBooleanFlag(ObjectWrapper ctx, String flagName, boolean defaultValue)
            throws RemoteException;

    int getFlagBooleanRemote(ObjectWrapper ctx, String flagName, boolean defaultValue)
            throws RemoteException;

    int getVersion()
            throws RemoteException;

    ObjectWrapper getFlagWrapper(ObjectWrapper ctx, String flagName, boolean defaultValue)
            throws RemoteException;

    ObjectWrapper getRemoteFlag(ObjectWrapper ctx, String flagName, int defaultValue)
            throws RemoteException;

    ObjectWrapper getFlagWithDefault(ObjectWrapper ctx, String key, int defaultInt, ObjectWrapper defaultWrapper)
            throws RemoteException;

    ObjectWrapper getLocalFlag(ObjectWrapper ctx, String flagName, int defaultValue)
            throws RemoteException;
}
