package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used.
 */
public final class NetworkUtils {
    /** set once by AudioCacheService */
    static ConnectivityManager connectivityManager;

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        // While the manager is unset, or no network is active, this returns false.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
