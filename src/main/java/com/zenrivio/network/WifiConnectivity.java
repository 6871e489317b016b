/*
 * Keeps Wi-Fi available while in use. On creation it takes a WifiLock and listens for network
 * state broadcasts. enable() turns Wi-Fi on if it is off and the device is not in airplane mode.
 * close() releases both and turns Wi-Fi back off only if this object switched it on and it has not
 * been seen off since. requestScan starts a scan whose results broadcast clears the pending flag,
 * and isConfiguredNetworkVisible compares the latest results with the saved networks.
 * WifiConnectivityGuard shares one instance, polls these methods and uses getEnablingTimestamp as
 * the start of its wait.
 */
package com.zenrivio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.intel.android.logging.LogFacade;

import java.util.List;

final class WifiConnectivity {

    /**
     * Application context, so receivers registered here are not tied to a caller's activity
     * lifetime.
     */
    private final Context context;
    private final BroadcastReceiver stateReceiver;
    /**
     * Held from construction until close; null only when no WifiManager exists.
     */
    private final WifiManager.WifiLock wifiLock;
    /**
     * When Wi-Fi was last seen turning on, in elapsedRealtime milliseconds. It starts at
     * construction time, so waits measured from it stay bounded even if Wi-Fi was already on.
     */
    private long enablingTimestamp;
    /**
     * True between a successful startScan and the scan results broadcast.
     */
    private boolean scanRequested;
    /**
     * Set only when enable() itself turned Wi-Fi on and cleared when Wi-Fi is seen off, so close()
     * leaves Wi-Fi alone once it has been off at any point.
     */
    private boolean shutdownNeeded;
    /**
     * Last state seen, used to detect the off-to-on edge in onWifiStateChanged.
     */
    private boolean wifiOn;
    
    public WifiConnectivity(Context context) {
        this.context = context.getApplicationContext();
        
        enablingTimestamp = SystemClock.elapsedRealtime();
        
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (null != wm) {
            wifiLock = wm.createWifiLock("WifiConnectivity");
            wifiLock.acquire();
            
            stateReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Fires on every network state change, not only on Wi-Fi on/off, so the
                    // handler filters for transitions itself.
                    onWifiStateChanged();
                }
            };
            
            this.context.registerReceiver(stateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // Seeded after registering, so the first broadcast is compared against the current
            // state.
            wifiOn = isWifiActive(wm);
        }
        else {
            wifiLock = null;
            stateReceiver = null;
        }
    }
    
    /**
     * ENABLING counts as active, so a radio that is still coming up is neither switched on again
     * nor treated as off.
     */
    private static boolean isWifiActive(WifiManager wm) {
        int state = wm.getWifiState();
        return (WifiManager.WIFI_STATE_ENABLED == state) ||
                (WifiManager.WIFI_STATE_ENABLING == state);
    }

    public synchronized void close() {
        if (null != wifiLock) {
            wifiLock.release();
        }

        if (null != stateReceiver) {
            context.unregisterReceiver(stateReceiver);
        }

        // Wi-Fi is turned off only if enable() turned it on and no off state was seen since.
        if (shutdownNeeded) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                wm.setWifiEnabled(false);
            }
        }
        
        if (LogFacade.isLoggable("WifiConnectivity", 3)) {
            LogFacade.debug("WifiConnectivity", "close() { mNeedShutdown = " + shutdownNeeded + " }");
        }
    }

    /**
     * Runs on the results broadcast. The receiver registered in requestScan removes itself here,
     * and a receiver that is already unregistered is only logged. notifyAll wakes any thread
     * waiting on this object.
     */
    protected synchronized void onScanFinished(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        }
        catch (Exception ex) {
            LogFacade.info("WifiConnectivity", "onWifiScanFinished()", ex);
        }
        
        scanRequested = false;
        notifyAll();
    }

    public synchronized void enable() {
        // In airplane mode nothing changes; shutdownNeeded and the timestamp keep their values.
        if (0 != Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
            LogFacade.debug("WifiConnectivity", "In airplane mode");
        }
        else {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                if (!isWifiActive(wm)) {
                    // The timestamp and shutdown flag change only when the enable request is
                    // accepted; if Wi-Fi was already active, the timestamp keeps its earlier
                    // value.
                    if (wm.setWifiEnabled(true)) {
                        enablingTimestamp = SystemClock.elapsedRealtime();
                        shutdownNeeded = true;
                    }
                }
            }
            
            if (LogFacade.isLoggable("WifiConnectivity", 3)) {
                LogFacade.debug("WifiConnectivity", "enable() { mNeedShutdown = " + shutdownNeeded + ", mEnablingTimestamp = " + enablingTimestamp + " }");
            }
        }
    }

    public synchronized void requestScan() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Scans only while Wi-Fi is up and the WiFi restriction is not yet satisfied, and never
        // starts a second scan while one is pending.
        if ((null != wm) && isWifiActive(wm) && !NetworkRestriction.WiFi.isSatisfied(context)) {
            if (!scanRequested) {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onScanFinished(this);
                    }
                };
                
                context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // The receiver is registered before startScan so a fast results broadcast is not
                // missed; if startScan refuses, the receiver is removed at once and the flag stays
                // false.
                scanRequested = wm.startScan();
                
                if (!scanRequested) {
                    context.unregisterReceiver(receiver);
                }
            }
        }
    }

    /**
     * Reads the live radio state, not the cached wifiOn.
     */
    public boolean isWifiOn() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return (null != wm) && isWifiActive(wm);
    }

    public synchronized boolean isRestricted() {
        return NetworkRestriction.WiFi.isSatisfied(context);
    }

    public synchronized boolean isScanPending() {
        return scanRequested;
    }

    /**
     * True when any saved network that is not disabled has its SSID in the latest scan results; a
     * failing getScanResults or an empty result list gives false.
     */
    public boolean isConfiguredNetworkVisible() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean result = false;
        
        if (null != wm) {
            List<ScanResult> scanResults;
            try {
                scanResults = wm.getScanResults();
            }
            catch (Exception ex) {
                return result;
            }
            
            if ((null != scanResults) && !scanResults.isEmpty()) {
                List<WifiConfiguration> networks = wm.getConfiguredNetworks();
                if (null != networks) {
                    for (WifiConfiguration network : networks) {
                        if (WifiConfiguration.Status.DISABLED != network.status) {
                            String ssid = network.SSID;
        
                            // Saved SSIDs are kept in quotes but scan results are not: a saved
                            // value of "Home" with its quotes becomes Home and then matches a scan
                            // entry Home.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
        
                            scans: for (ScanResult scanResult : scanResults) {
                                if (ssid.equals(scanResult.SSID)) {
                                    result = true;
                                    // Only the inner search stops; the remaining saved networks
                                    // are still checked, but result stays true.
                                    break scans;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    public synchronized long getEnablingTimestamp() {
        return enablingTimestamp;
    }
    
    /**
     * Only edges change state. Going off clears shutdownNeeded, and coming on from off restarts
     * enablingTimestamp. Repeated broadcasts in the same state change nothing.
     */
    protected synchronized void onWifiStateChanged() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != wm) {
            if (!isWifiActive(wm)) {
                shutdownNeeded = false;
                wifiOn = false;
                
                LogFacade.debug("WifiConnectivity", "onWifiStateChanged(off)");
            }
            else if (!wifiOn) {
                enablingTimestamp = SystemClock.elapsedRealtime();
                wifiOn = true;
                
                LogFacade.debug("WifiConnectivity", "onWifiStateChanged(on)");
            }
        }
    }
    
}
