/*
 * Process-wide entry point that builds one AppLockHelper and one AppLockManager and forwards calls
 * to them. Enabling and disabling reset or stop the manager's unlock session, a temporary unlock
 * lasts 3000 ms, and a lock check is scheduled 500 ms out.
 */
package com.zenrivio.applock;

import android.content.Context;

import com.intel.android.inflate.XmlUtils;
import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.R;

public final class AppLockFacade {
    private final AppLockHelper helper;
    private final AppLockManager manager;
    private final Context appContext;
    private static AppLockFacade instance;

    private AppLockFacade(Context context) {
        this.appContext = context.getApplicationContext();
        this.helper = createHelper();
        this.manager = new AppLockManager(appContext, helper);
    }

    public static synchronized AppLockFacade getInstance(Context context) {
        if (instance == null) {
            instance = new AppLockFacade(context);
        }

        return instance;
    }

    private AppLockHelper createHelper() {
        AppLockHelper h = null;

        try {
            h = (AppLockHelper) XmlUtils.createFromResource(
                    appContext,
                    R.xml.framework,
                    "helper",
                    new String[] {"framework", "component", AppLockComponent.class.getName()});
        } catch (Exception e) {
            LogFacade.info("AppLockFacade", "createHelper()", e);
        }

        // If creating the helper from the XML resource throws or yields null, the default helper
        // is used, so helper is never null.
        return (h != null) ? h : new DefaultAppLockHelper(appContext, null);
    }

    public void enableLock() {
        manager.resetUnlockSession();
    }

    public void temporarilyUnlock(String packageName) {
        manager.temporarilyUnlock(packageName, 3000L);
    }

    public void disableLock() {
        manager.stopUnlockSession();
    }

    public void clearLockedApps() {
        helper.getDataSet().clearAll();
    }

    public void scheduleLockCheck() {
        manager.scheduleLockCheck(500L);
    }
}
