/*
 * Forwards each SustentionManager call to the service registered as "mfe.sustention", the name
 * SustentionManagerImpl reports from getName2(), and uses fallbacks when no such service is found:
 * a dummy lock, a release that does nothing, and a held check that reports false.
 */
package com.zenrivio.sustention;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

/**
 * Delegate that forwards to the registered implementation, with dummy fallbacks when none is found.
 */
public final class SustentionManagerDelegate implements SustentionManager {

    private static final String TAG = "SustentionManagerDelegate";

    private SustentionManager impl;

    /**
     * Static cache shared by all delegates: once a lookup succeeds, later constructors skip
     * ServiceManager, while a failed lookup is not cached, so each new delegate tries again.
     */
    private static volatile SustentionManager sharedImpl;

    public SustentionManagerDelegate(Context context) {
        impl = sharedImpl;
        if (null == impl) {
            impl = (SustentionManager)ServiceManager.getInstance(context).findService("mfe.sustention");
            if (null != impl) {
                sharedImpl = impl;
            } else {
                LogFacade.warn(TAG, "Implementation not found.");
            }
        }
    }

    @Override
    public SustentionLock acquireWakeLock(int levelAndFlags, long timeout, String name) {
        SustentionLock result = null;
        if (null != impl) {
            result = impl.acquireWakeLock(levelAndFlags, timeout, name);
        } else {
            LogFacade.warn(TAG, "acquireSustentionWakeLock() returing dummy lock.");
            result = new DummySustentionLock();
        }
        return result;
    }

    @Override
    public void releaseLock(SustentionLock lock) {
        if (null != impl) {
            impl.releaseLock(lock);
        } else {
            // Any lock passed here, dummy or not, is ignored when no implementation was found.
            LogFacade.warn(TAG, "releaseSustentionLock() do nothing.");
        }
    }

    @Override
    public SustentionLock acquireLock() {
        SustentionLock result = null;
        if (null != impl) {
            result = impl.acquireLock();
        } else {
            LogFacade.warn(TAG, "acquireSustentionLock() returing dummy lock.");
            result = new DummySustentionLock();
        }
        return result;
    }

    @Override
    public boolean isLockHeld() {
        boolean result = false;
        if (null != impl) {
            result = impl.isLockHeld();
        } else {
            LogFacade.warn(TAG, "isSustentionLockHeld() returing false.");
            result = false;
        }
        return result;
    }

}
