package com.zenrivio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Which network a transfer may use: WiFi only, or Any connected network.
 */
public enum NetworkRestriction {

    WiFi,

    Any;

    /**
     * True when the active network is connected and, for WiFi, is a Wi-Fi network.
     */
    public boolean isSatisfied(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != cm) ? cm.getActiveNetworkInfo() : null;
        if (null == info || !info.isConnected()) {
            return false;
        }
        return (this == Any) || (ConnectivityManager.TYPE_WIFI == info.getType());
    }
}
