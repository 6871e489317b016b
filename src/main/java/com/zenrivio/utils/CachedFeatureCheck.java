/*
 * Singleton feature gate that allows a feature once the watch has been connected at least once,
 * according to StateManager.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.StateManager;

public class CachedFeatureCheck implements FeatureCheck {
    private static CachedFeatureCheck instance = null;

    private Boolean cachedResult = null;

    protected CachedFeatureCheck() {
    }

    public static synchronized FeatureCheck getInstance() {
        if (CachedFeatureCheck.instance == null) {
            CachedFeatureCheck.instance = new CachedFeatureCheck();
        }
        return CachedFeatureCheck.instance;
    }

    @Override
    public synchronized boolean isAllowed(final Context context) {
        // Only a true result is cached. A false answer is rechecked on every call, so the gate
        // opens once the connection is recorded and then stays open.
        if (cachedResult == null) {

            // check result
            boolean check = StateManager.getInstance(context).isWatchConnectionOnce();

            // if true, cache it
            if (check) {
                cachedResult = check;
            } else {
                return false;
            }
        }

        return cachedResult;
    }
}
