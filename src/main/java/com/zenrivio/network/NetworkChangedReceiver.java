package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;

import com.intel.android.service.Service2;
import com.intel.android.service.ServiceManager;
import com.zenrivio.framework.PostponableReceiver;

/**
 * Receives connectivity changes and passes them to the "mfe.network" service's observers. As a
 * manifest component it is enabled only while observers are registered; NetworkMonitor registers
 * one at run time where manifest receivers no longer get the broadcast.
 */
public class NetworkChangedReceiver extends PostponableReceiver {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        Service2 service = ServiceManager.getInstance(context).findService("mfe.network");
        if (service instanceof NetworkManagerImpl) {
            ((NetworkManagerImpl) service).notifyObservers(intent);
        }
    }
}
