package com.garronex.ahmad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from the system ConnectivityManager.
 */
final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    /**
     * Hands over the application context that isAvailable() asks; AudioCacheService calls it once
     * in onCreate().
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * setContext() must have run first. No active network, or one that is not connected, counts as
     * unavailable.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
