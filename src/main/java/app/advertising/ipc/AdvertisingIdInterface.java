/*
 * Declares the binder contract for reading an advertising identifier and a limit-ad-tracking flag.
 */
package app.advertising.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean enabled) throws RemoteException;
}
