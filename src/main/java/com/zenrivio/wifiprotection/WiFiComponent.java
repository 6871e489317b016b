/*
 * Starts or stops the Wi-Fi protection service according to feature state. When the "wp" feature
 * is enabled, the user has selected Wi-Fi protection and Wi-Fi is connected, it starts
 * OpenWiFiIdentifier with noConnectivity false and sets the share threshold. When the feature is
 * disabled after such a start, it sends the same intent with noConnectivity true. initialize
 * registers this object for feature changes, so onStateChanged runs again on each change.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import com.zenrivio.component.ComponentAction;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class WiFiComponent implements ComponentAction,JunkFilouListener {

    //~ Instance/static variables .............................................

    protected final Context appContext;

    /**
     * Static and public, so it is shared by all instances. Nothing in this class sets it back to
     * false, so after one start every later disabled-state call sends the stop intent.
     */
    public static boolean wifiShareStarted = false;
    
    //~ Constructors ..........................................................

    public WiFiComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    //~ Methods ...............................................................

    /**
     * Listens for feature state changes and applies the current state.
     */
    @Override
    public void initialize() {
    	new JunkFilouDelegate(appContext).addListener(this);
        onStateChanged();
    }

    @Override
    public void reset() {
    	// State is applied before the stored config is cleared, so any threshold read here still
    	// comes from the old settings.
    	onStateChanged();
        WiFiConfig.resetWifiConfig(appContext);
    }
    
    /**
     * @return true if the active network is Wi-Fi and connected
     */
    public boolean isWifiConnected() {
        // Returns true only when the active network is of Wi-Fi type and CONNECTED. A null
        // context, service or active network gives false.
        boolean isWifiOn = false;
        if (appContext != null) {
            ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager
                        .getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State wifiState = null;
                    if (info == null) {
                        wifiState = NetworkInfo.State.DISCONNECTED;
                    } else {
                        wifiState = info.getState();
                    }
                    if (wifiState != null && wifiState == NetworkInfo.State.CONNECTED) {
                        isWifiOn = true;
                    }
                }
            }
        }
        return isWifiOn;
    }

	@Override
	public void onStateChanged() {
		if (new JunkFilouDelegate(appContext).isFeatureEnabled2("wp")) {
			// When the feature is enabled but protection is not selected or Wi-Fi is not
			// connected, nothing is sent and the flag is left as it was.
			if(StateManager.getInstance(appContext).isWiFiProtectionSelected() && isWifiConnected()) {
				appContext
				.startService(QuaveVexIntents.CONNECTIVITY_CHANGE
						.createIntent(appContext).setClass(appContext,
								OpenWiFiIdentifier.class)
								.putExtra("noConnectivity", false));
				wifiShareStarted = true;
				// The threshold defaults to 1 when no "wifi_share_threshold" value is stored.
				ShareManager.getInstance(appContext).setThreshold2(
						"wifi_share",
						WiFiConfig.getIntSetting(appContext,
								"wifi_share_threshold",
								1));
			}
		} else if(wifiShareStarted) {
			appContext
			.startService(QuaveVexIntents.CONNECTIVITY_CHANGE
					.createIntent(appContext).setClass(appContext,
							OpenWiFiIdentifier.class)
							.putExtra("noConnectivity", true));
		}
	}
}
