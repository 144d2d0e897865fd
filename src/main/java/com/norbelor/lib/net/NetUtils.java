/*
 * Answers connectivity questions through ConnectivityManager and reads the Wi-Fi MAC address
 * through WifiManager. Each answer is false or null when the service or network is missing.
 */
package com.norbelor.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {

    /**
     * Null when there is no active network.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return null == cm ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Takes a NetworkInfo so a caller can reuse one lookup for several checks.
     */
    public static boolean isMobileDataConnected(NetworkInfo networkInfo) {
        return null != networkInfo && networkInfo.isConnected()
                && ConnectivityManager.TYPE_MOBILE == networkInfo.getType();
    }

    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Available means a connection is possible, which can be true while it is not yet
        // connected.
        return null != networkInfo && networkInfo.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return null != networkInfo && networkInfo.isConnected();
    }

    /**
     * Null when Wi-Fi can't be read, for instance without ACCESS_WIFI_STATE.
     */
    public static String getWifiMacAddress(Context context) {
        try {
            // Catching Throwable also turns a missing WifiManager or a SecurityException into
            // null.
            final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wm.getConnectionInfo();
            return null == info ? null : info.getMacAddress();
        } catch (Throwable t) {
            return null;
        }
    }
}
