/*
 * Tracks the device's connection kind in the static field currentNetworkType, using five codes:
 * offline, VPN, Wi-Fi, Ethernet and cellular. detectNetworkType refreshes the field, and the
 * static query methods read whatever was last stored. register takes a first reading and
 * subscribes to connectivity broadcasts. Each broadcast re-detects the type and, if a handler is
 * set and the type changed, posts message 54784 to it; unregister stops the broadcasts and drops
 * the handler.
 */
package app.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.ui.LogConfig;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Shared by every instance and static caller; it stays 0, which matches no code, until
     * detectNetworkType first assigns it.
     */
    public static int currentNetworkType;

    private Handler handler = null;

    public static int detectNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This early return gives the offline code without storing it, so currentNetworkType keeps
        // its previous value.
        if (connectivityManager == null)
            return 54799; // OFFLINE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null)
                return currentNetworkType = 54799; // OFFLINE

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // Checking VPN first means a VPN running over Wi-Fi is reported as VPN, not Wi-Fi.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    currentNetworkType = 54788; // VPN
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    currentNetworkType = 54786; // WIFI
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    currentNetworkType = 54787; // ETHERNET
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    currentNetworkType = 54785; // CELLULAR
                } else {
                    // An active network with none of these four transports is counted as offline.
                    currentNetworkType = 54799; // OFFLINE
                }
            } else {
                currentNetworkType = 54799; // OFFLINE
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_VPN:
                        currentNetworkType = 54788; // VPN
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        currentNetworkType = 54786; // WIFI
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        currentNetworkType = 54787; // ETHERNET
                        break;
                    // On older versions any other legacy type, such as mobile, is reported as
                    // cellular.
                    default:
                        currentNetworkType = 54785; // CELLULAR
                }
            } else {
                currentNetworkType = 54799; // OFFLINE
            }
        }
        return (currentNetworkType);
    }

    /**
     * Any value other than the five codes, including the initial 0, gives "unknown".
     */
    public static String getNetworkTypeName() {
        switch (currentNetworkType) {
            case 54799: // OFFLINE
                return ("offline");
            case 54788: // VPN
                return ("vpn");
            case 54786: // WIFI
                return ("wifi");
            case 54787: // ETHERNET
                return ("ethernet");
            case 54785: // CELLULAR
                return ("cellular");
        }
        return ("unknown");
    }

    /**
     * True for Wi-Fi, Ethernet and VPN; false for cellular, offline, or before the first
     * detection.
     */
    public static boolean isNonCellularConnected() {
        return ((currentNetworkType == 54786) || (currentNetworkType == 54787) || (currentNetworkType == 54788));
    }

    public static boolean isOffline() {
        return (currentNetworkType == 54799);
    }

    /**
     * Before the first detection the value is 0, so isOnline and isOffline are both false.
     */
    public static boolean isOnline() {
        return ((currentNetworkType == 54785) || (currentNetworkType == 54786) || (currentNetworkType == 54787) || (currentNetworkType == 54788));
    }

    /**
     * Detects first so the static state is current before any broadcast arrives; the caller must
     * keep the returned receiver to call unregister with the same activity.
     */
    public static NetworkStateReceiver register(Activity activity) {
        detectNetworkType(activity);

        final IntentFilter ready = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkStateReceiver stateReceiver = new NetworkStateReceiver();
        activity.registerReceiver(stateReceiver, ready);
        return (stateReceiver);
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
        // Clearing the handler drops the receiver's reference to it.
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        if (LogConfig.verbose)
            Log.v("DS_NetState", "Handler set");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ((action != null) && (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            // The old value is read before detectNetworkType overwrites the shared field, so only
            // a real change notifies the handler: 54786 to 54799 sends 54784, while 54786 to 54786
            // sends nothing.
            final int prevState = currentNetworkType;
            int currentState = detectNetworkType(context);
            if (handler != null) {
                if (prevState != currentState)
                    handler.sendEmptyMessage(54784);   // network state changed
            }

            // With verbose logging on, the current type is logged on every connectivity broadcast,
            // changed or not.
            if (LogConfig.verbose) {
                switch (currentNetworkType) {
                    case 54799: // OFFLINE
                        Log.v("DS_NetState", "Network state changed to offline");
                        break;
                    case 54788: // VPN
                        Log.v("DS_NetState", "Network state changed to online (VPN)");
                        break;
                    case 54786: // WIFI
                        Log.v("DS_NetState", "Network state changed to online (Wi-Fi)");
                        break;
                    case 54787: // ETHERNET
                        Log.v("DS_NetState", "Network state changed to online (Ethernet)");
                        break;
                    case 54785: // CELLULAR
                        Log.v("DS_NetState", "Network state changed to online (Cellular)");
                        break;
                }
            }
        }
    }
}
