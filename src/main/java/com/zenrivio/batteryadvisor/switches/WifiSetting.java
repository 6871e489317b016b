/*
 * Controls Wi-Fi as a ConnectionSetting through WifiManager. setEnabled toggles the radio,
 * getConnectionState maps the radio state to small integers, and isNetworkConnected reports
 * whether the Wi-Fi network is connected or connecting. Support requires the Wi-Fi system feature,
 * a WifiManager and Wi-Fi NetworkInfo. WIFI_STATE_CHANGED_ACTION is the intent action supplied to
 * the base class.
 */
package com.zenrivio.batteryadvisor.switches;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;

public class WifiSetting extends ConnectionSetting {

	public WifiSetting(final Context context, final String name) {
		super(context, name);
	}

	@Override
	protected void setEnabled(boolean enabled) {
		WifiManager wifi = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        // A missing WifiManager makes this a no-op, and the boolean result of setWifiEnabled is
        // not checked.
        if (wifi != null) {
        	if(LogFacade.isLoggable("Wifi", Log.DEBUG))
        		LogFacade.debug("Wifi", "set wifi enabled: " + enabled);
            wifi.setWifiEnabled(enabled);
        }

	}

	@Override
	public boolean isSupported() {
		final PackageManager pm = context.getPackageManager();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo =
                cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return pm.hasSystemFeature(PackageManager.FEATURE_WIFI) && wifiManager != null && networkInfo != null;
	}

	@Override
	protected String getIntentAction() {
		return WifiManager.WIFI_STATE_CHANGED_ACTION;
	}

	@Override
	protected int getConnectionState() {
		final WifiManager wifi = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        if (wifi != null) {
            final int currentState = wifi.getWifiState();
            if(LogFacade.isLoggable("Wifi", Log.DEBUG))
            	LogFacade.debug("Wifi", "the state is " + currentState);
            // Maps enabled to 1, enabling to 2, disabling to 3 and disabled to 0; any other state,
            // or a missing manager, yields -1.
            switch(currentState) {
            case WifiManager.WIFI_STATE_ENABLED :
            	return 1;
            case WifiManager.WIFI_STATE_ENABLING :
            	return 2;
            case WifiManager.WIFI_STATE_DISABLING :
            	return 3;
            case WifiManager.WIFI_STATE_DISABLED :
            	return 0;
            }
        }
        return -1;
	}

	@Override
	protected boolean isNetworkConnected() {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                // Connecting counts as connected; a missing service or missing network info gives
                // false.
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
	}

}
