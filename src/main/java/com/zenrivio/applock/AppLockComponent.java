/*
 * Turns app locking on or off to match a feature group named by a string resource. initialize adds
 * the component as a listener to a new FeatureDelegate and applies the current state at once, so
 * the lock is correct before any change event arrives. onStateChanged enables the lock through the
 * shared AppLockFacade when any feature in the group is enabled and disables it otherwise. release
 * clears every stored locked app.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.zenrivio.component.ComponentAction;
import com.zenrivio.feature.FeatureDelegate;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.feature.FeatureListener;
import com.zenrivio.resources.R;

public class AppLockComponent implements ComponentAction, FeatureListener {
    private final FeatureGroup settings;
    private final Context appContext;

    public AppLockComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
        settings = new FeatureGroup(appContext, appContext.getString(R.string.feature_applock));
    }

    @Override
    public void initialize() {
        final FeatureDelegate featureDelegate = new FeatureDelegate(appContext);
        featureDelegate.addListener(this);
        onStateChanged();
        LogFacade.debug("AppLockComponent", "AppLock initialized");
    }

    @Override
    public void release() {
        AppLockFacade.getInstance(appContext).clearLockedApps();
    }

    void enableLock() {
        AppLockFacade.getInstance(appContext).enableLock();
    }

    void disableLock() {
        AppLockFacade.getInstance(appContext).disableLock();
    }

    @Override
    public void onStateChanged() {
        if (settings.anyFeatureEnabled()) {
            enableLock();
        } else {
            disableLock();
        }
    }
}
