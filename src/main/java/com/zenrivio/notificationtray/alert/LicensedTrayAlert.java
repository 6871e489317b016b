/*
 * Tray alert whose license check asks a JunkFilouDelegate whether the feature named by
 * getFeatureId is enabled. It also registers with that delegate, besides the locale observer from
 * the base class, so a reported state change re-runs the base update logic.
 */
package com.zenrivio.notificationtray.alert;

import android.content.Context;

import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;

public abstract class LicensedTrayAlert extends TrayAlertBase implements JunkFilouListener { 

	protected boolean checkedOnce = false;

    public LicensedTrayAlert(Context context, int notificationId) {
        super(context, notificationId);
    }

    protected abstract String getFeatureId();

    
    @Override
    protected boolean checkLicense() {
        JunkFilouDelegate licensedManager = new JunkFilouDelegate(appContext);
        return licensedManager.isFeatureEnabled2(getFeatureId());
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        JunkFilouDelegate licensedManager = new JunkFilouDelegate(appContext);
        licensedManager.addListener(this);
    }

    @Override
    protected void unregisterListener() {
        super.unregisterListener();
        JunkFilouDelegate licensedManager = new JunkFilouDelegate(appContext);
        licensedManager.removeListener(this);
    }

    @Override
    public void onStateChanged() {
        if (!dismissed) {
            scheduleUpdate(false, false);
        }
    }
}
