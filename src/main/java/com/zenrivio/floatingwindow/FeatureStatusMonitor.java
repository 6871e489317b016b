package com.zenrivio.floatingwindow;

import android.content.Context;

import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;

/**
 * A status monitor that is based on the status of features.
 */
public abstract class FeatureStatusMonitor extends StatusMonitor implements JunkFilouListener {

    /**
     * getSettingsKey() is called here while the subclass is still being constructed, so its fields
     * are not yet assigned.
     */
    public FeatureStatusMonitor(Context context, int monitorType) {
        super(context, monitorType);
        mStatusChecker = new FeatureGroup(context, getSettingsKey(context));
        mAppContext = context.getApplicationContext();
    }

    /**
     * Get the key of the features that this status monitor depends on.
     * <p>
     * <strong>CAUTION:</strong> This method may be invoked when the instance is partially initialized. It means,
     * implementation of this method cannot use any field of the instance.
     *
     * @param context The Context object.
     * @return The settings key.
     */
    public abstract String getSettingsKey(Context context);

    @Override
    public StatusManager.Status getStatus() {
        return null;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Activates only if enable() asked for it and activation is still pending. Any event with no
     * feature enabled deactivates, even when already inactive. A later re-enabled feature does not
     * reactivate until enable() is called again.
     */
    @Override
    public void onStateChanged() {
        synchronized (this) {
            boolean enabled = mStatusChecker.anyFeatureEnabled();
            if (enabled) {
                if (mWantActive) {
                    mActive = true;
                    // Clearing the request keeps repeated "enabled" events from calling
                    // onActivated() again.
                    mWantActive = false;
                    onActivated();
                }
            } else {
                mActive = false;
                onDeactivated();
            }
        }
    }

    @Override
    public void enable() {
        synchronized (this) {
            // Registers the listener once, no matter how often enable() runs.
            if (!mRegistered) {
                new JunkFilouDelegate(mAppContext).addListener(this);
                mRegistered = true;
            }
            mWantActive = true;
            // Activate now if any feature is already enabled; otherwise onStateChanged()
            // activates the monitor once a feature becomes enabled.
            boolean enabled = mStatusChecker.anyFeatureEnabled();
            if (enabled) {
                mActive = true;
                mWantActive = false;
                onActivated();
            }
        }
    }

    @Override
    public void disable() {
        synchronized (this) {
            // Clearing mWantActive first stops a later onStateChanged() from reactivating the
            // monitor.
            mWantActive = false;
            mActive = false;
            // This runs on every disable(), even if the monitor was never active.
            onDeactivated();
            if (mRegistered) {
                mRegistered = false;
                new JunkFilouDelegate(mAppContext).removeListener(this);
            }
        }
    }

    /**
     * Invoked when the monitor is activated.
     */
    protected abstract void onActivated();

    /**
     * Invoked when the monitor is deactivated.
     */
    protected abstract void onDeactivated();

    private boolean mRegistered;

    private Context mAppContext;

    private boolean mWantActive = false;
    private boolean mActive = false;
    private FeatureGroup mStatusChecker;
}
