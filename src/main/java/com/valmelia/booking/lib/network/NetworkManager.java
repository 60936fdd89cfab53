/*
 * Decides whether the app may talk to the server by combining the device's connectivity with the
 * last recorded server outcome. That outcome is held in one process-wide instance.
 */
package com.valmelia.booking.lib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valmelia.booking.lib.services.CreditCardManager;

public class NetworkManager {

    public static final int UNDEFINED = -1;

    public static final int CONNECTED = 1;

    public static final int UNAVAILABLE = 2;

    /**
     * Starts as UNDEFINED, which counts as reachable. UNAVAILABLE blocks hasConnectionToServer
     * until a success is recorded or the network drops.
     */
    private volatile int serverConnectionStatus = UNDEFINED;

    private static volatile NetworkManager instance;

    private NetworkManager() {
        //can be instantiated only in this class.
    }

    /**
     * Double-checked locking on a volatile field: the second null test inside the lock stops two
     * racing threads from each creating an instance.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (CreditCardManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        } else {
            return null;
        }
    }

    public static boolean isAnyNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * On a failure with no device network, the status is reset to UNDEFINED, so the failure is put
     * down to connectivity and not held against the server.
     */
    public void serverConnectionOk(Context context, boolean connected) {
        serverConnectionStatus = connected ? CONNECTED : UNAVAILABLE;
        if (!connected) {
            updateServerConnectionStatus(isAnyNetworkAvailable(context));
        }
    }

    public boolean hasConnectionToServer(Context context) {
        boolean result = isAnyNetworkAvailable(context);
        updateServerConnectionStatus(result);
        // Example: a failed call while online sets UNAVAILABLE, so this returns false even with
        // the network up. Losing the network resets the status to UNDEFINED, and once connectivity
        // returns this answers true again.
        return result && (serverConnectionStatus == UNDEFINED || serverConnectionStatus == CONNECTED);
    }

    private void updateServerConnectionStatus(boolean isNetworkAvailable) {
        if (!isNetworkAvailable) {
            serverConnectionStatus = UNDEFINED;
        }
    }

}
