/*
 * Forwards every NetworkManager call to the service registered under "mfe.network", the same name
 * NetworkManagerImpl returns from getName2, so callers can use network features without holding
 * that service directly. The service is looked up once, in the constructor. If the lookup finds
 * nothing, every method logs a warning and does nothing or returns false or null instead of
 * throwing.
 */
package com.zenrivio.network;

import android.content.Context;
import android.net.NetworkInfo;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public final class NetworkManagerDelegate implements NetworkManager {
    
    /**
     * Resolved once at construction and never refreshed, so a service registered later is not
     * picked up by this instance; null sends every call down the fallback path.
     */
    private final NetworkManager delegate;
    
    public NetworkManagerDelegate(Context context) {
        // The cast assumes that whatever is registered under this name implements NetworkManager.
        delegate = (NetworkManager) ServiceManager.getInstance(context).findService("mfe.network");
        if (delegate == null) {
            LogFacade.warn("NetworkManagerDelegate", "Implementation not found.");
        }
    }

    @Override
    public void registerNetworkChangedObserver(NetworkChangedObserver observer) {
        if (delegate != null) {
            delegate.registerNetworkChangedObserver(observer);
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "registerNetworkChangedObserver() do nothing.");
        }
    }

    @Override
    public boolean setWifiEnabled(boolean enabled) {
        // Defaults to false, so a missing service reads as "Wi-Fi could not be changed".
        boolean result = false;
        
        if (delegate != null) {
            result = delegate.setWifiEnabled(enabled);
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "setWifiEnabled() returing false.");
        }
        
        return result;
    }
    
    @Override
    public void unregisterNetworkChangedObserver(NetworkChangedObserver observer) {
        if (delegate != null) {
            delegate.unregisterNetworkChangedObserver(observer);
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "unregisterNetworkChangedObserver() do nothing.");
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
       // Null here matches what callers get when there is no active network, so one null check
       // covers both cases.
       NetworkInfo result = null;
        
        if (delegate != null) {
            result = delegate.getActiveNetworkInfo();
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "getActiveNetworkInfo() returing null.");
        }
        
        return result;
    }

    @Override
    public boolean isMobileDataEnabled() {
        boolean result = false;
        
        if (delegate != null) {
            result = delegate.isMobileDataEnabled();
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "isMobileDataEnabled() returing false.");
        }
        
        return result;
    }

    @Override
    public boolean isWifiEnabled() {
        boolean result = false;
        
        if (delegate != null) {
            result = delegate.isWifiEnabled();
        }
        else {
            LogFacade.warn("NetworkManagerDelegate", "isWifiEnabled() returing false.");
        }
        
        return result;
    }

}
