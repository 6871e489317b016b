/*
 * Implements the network service, answering Wi-Fi, mobile data and active network queries from the
 * system managers and keeping a list of change observers. initialize3 starts NetworkMonitor. The
 * NetworkChangedReceiver component is switched on when the first observer registers and off when
 * the list becomes empty, so network broadcasts are received only while someone listens.
 * notifyObservers passes a change on to every registered observer.
 */
package com.zenrivio.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.util.SnapshotList;

public class NetworkManagerImpl extends BaseService implements Inflater.Callback<Object>,
        NetworkManager {

    /**
     * Holds the registered observers; its size decides whether the receiver component is enabled.
     */
    private final SnapshotList<NetworkChangedObserver> observers = new SnapshotList<NetworkChangedObserver>();
    private NetworkMonitor monitor;

    /*
     * Public methods.
     */
    public NetworkManagerImpl(Context context) {
        super(context);
    }

    /**
     * Runs on the 0-to-1 and 1-to-0 transitions of the observer list. Because the size is read
     * again under the lock, a call whose request no longer matches the list is skipped, so a late
     * call from a racing register or unregister does not undo the newer state.
     */
    private void setReceiverEnabled(boolean enabled) {
        synchronized (this) {
            // Only apply the setting when it matches the current observer state.
            if (enabled != (0 != observers.size())) {
                return;
            }
            try {
                PackageManager pm = getContext().getPackageManager();
                ComponentName cn = new ComponentName(getContext(),
                        NetworkChangedReceiver.class);
                // DONT_KILL_APP keeps the process running while the component state changes.
                pm.setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
            }
        }

        if (LogFacade.isLoggable("NetworkManagerImpl", 3)) {
            LogFacade.debug("NetworkManagerImpl", "setCooperativeReceiverEnabledSetting(" + enabled
                    + ")");
        }
    }

    /*
     * Inflater.Callback methods.
     */
    @Override
    public void onInflateFinished() {
    }

    /*
     * Service overloaded methods.
     */
    @Override
    public void initialize3() {
        monitor = new NetworkMonitor(getContext());
        monitor.start();

        // Component enabled settings persist, so this turns off a receiver enabled earlier; if
        // observers were registered before initialize3, the size check makes it a no-op.
        setReceiverEnabled(false);
        
        super.initialize3();
    }

    @Override
    public String getName2() {
        return "mfe.network";
    }

    /**
     * The intent is not passed on: each observer in the list's snapshot just gets
     * onNetworkChanged.
     */
    void notifyObservers(Intent intent) {
        for (NetworkChangedObserver observer : observers.getSnapshot()) {
            observer.onNetworkChanged();
        }
    }

    @Override
    public void registerNetworkChangedObserver(NetworkChangedObserver observer) {
        // c is the new size when add reports a change and -1 otherwise, so only the first observer
        // (size 1) turns the receiver on and a rejected add does nothing.
        int c = observers.add(observer) ? observers.size() : -1;
        if (1 == c) {
            setReceiverEnabled(true);
        }
    }

    @Override
    public void addChild(Object object) {
        if (object instanceof NetworkChangedObserver) {
            this.registerNetworkChangedObserver((NetworkChangedObserver) object);
        }
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        boolean result = false;
        
        // Airplane mode blocks only enabling; a request to turn Wi-Fi off always reaches
        // WifiManager.
        if (enabled && (0 != Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0))) {
            LogFacade.warn("NetworkManagerImpl", "setWifiEnabled(true) in airplane mode");
        }
        else {
            final WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            result = (null != wm) ? wm.setWifiEnabled(enabled) : false;
        }
        
        return result;
    }

    @Override
    public void unregisterNetworkChangedObserver(NetworkChangedObserver observer) {
        // Mirrors register: only the removal that leaves the list empty (c == 0) disables the
        // receiver, and removing an unknown observer gives -1.
        int c = observers.remove(observer) ? observers.size() : -1;
        if (0 == c) {
            setReceiverEnabled(false);
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Returns null when the device has no active network.
        return cm.getActiveNetworkInfo();
    }

    @Override
    public boolean isMobileDataEnabled() {
        // Check enable mobile data.
        return MobileDataChecker.isEnabled(getContext());
    }

    @Override
    public boolean isWifiEnabled() {
        final WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return (null != wm) ? wm.isWifiEnabled() : false;
    }
}
