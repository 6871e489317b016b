/*
 * Preference-backed store of Wi-Fi protection settings. The static helpers cast the looked-up
 * item, so it must be a WiFiConfig or the cast fails. getIntSetting returns the stored int or the
 * given default, and resetWifiConfig removes every key.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.StorageManagerDelegate;

/**
 * Stored and fetched through StorageManagerDelegate under the name "com.zenrivio.wifi.cfg".
 */
public final class WiFiConfig extends PrefsStorage {
    
    public WiFiConfig(Context context, String filename) {
        super(context,filename);
    }
    
    public static int getIntSetting(Context context, String key ,int intValue) {
        StorageManagerDelegate pma = new StorageManagerDelegate(context);
        WiFiConfig wfiCfg = (WiFiConfig) pma.getItem("com.zenrivio.wifi.cfg");
        return wfiCfg.getInt(key, intValue);
    }

    public static final void resetWifiConfig(Context context) {
        ((WiFiConfig)new StorageManagerDelegate(context).getItem("com.zenrivio.wifi.cfg")).clear();
    }

}
