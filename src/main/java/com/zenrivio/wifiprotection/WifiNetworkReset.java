/*
 * Drops the current Wi-Fi connection and deletes its saved network. It disconnects, reads the
 * current network id, disables and removes that id, and then saves the configuration. The boolean
 * results are only logged, so a failed disable or remove does not stop the later steps.
 */
package com.zenrivio.wifiprotection;

import android.net.wifi.WifiManager;

import com.intel.android.logging.LogFacade;

public class WifiNetworkReset {
    private static final String TAG = "ARPUtils";

    public static void disconnectAndRemoveNetwork(WifiManager wifiManager) {
        boolean ret;
        wifiManager.disconnect();
        int netId = wifiManager.getConnectionInfo().getNetworkId();
        if (LogFacade.isLoggable(TAG, 4)) {
            LogFacade.info(TAG, wifiManager.getConnectionInfo().toString());
        }
        ret = wifiManager.disableNetwork(netId);
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "disableNetwork return = " + ret);
        }
        ret = wifiManager.removeNetwork(netId);
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "removeNetwork return = " + ret);
        }
        wifiManager.saveConfiguration();
    }
}
