package com.zenrivio.network;

/**
 * Told when the connectivity of the device changes.
 */
public interface NetworkChangedObserver {

    public void onNetworkChanged();
}
