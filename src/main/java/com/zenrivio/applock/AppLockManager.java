/*
 * Decides when to show the lock screen for the app in front, driven by a delayed check on a
 * background handler. When lockApp first sees a package it only remembers it as currentPackage and
 * schedules a check in 3000 ms; if that check finds the same package still on top, lockApp runs
 * again, launches the lock screen and schedules another check in 500 ms. temporarilyUnlock hands a
 * package to a TempUnlockController and cancels the pending check for it, while reset and stop of
 * the unlock session go straight to that controller.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.applock.core.AppLockController;
import com.zenrivio.applock.core.AppLockRepository;
import com.zenrivio.applock.core.TempUnlockController;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;

import java.util.HashSet;

public final class AppLockManager implements AppLockController {
    private static final int MAX_CONFLICT = 16;
    private static final long CLASS_UNLOCKING = 1000L;
    private static final long PASSWORD_PROTECTING = 3000L;
    private static final HashSet<String> launcherActivities;

    private final AppLockHelper helper;
    private final AppLockRepository dataSet;
    private final TempUnlockController unlockController;
    private final Context context;
    private final Handler handler;

    private String currentPackage;
    private long lastLockTime;
    private int conflictCount;

    /**
     * Static, so every manager shares it; temporarilyUnlock sets it and each lock screen launch
     * clears it.
     */
    private static boolean temporarilyUnlocked = false;

    public AppLockManager(Context context, AppLockHelper helper) {
        this.context = context.getApplicationContext();
        this.handler = BackgroundExecutor.getHandler();
        this.helper = helper;
        this.dataSet = helper.getDataSet();
        this.unlockController = new TempUnlockController(this.context, 0, dataSet, this);
        collectLauncherActivities(context);
    }

    /**
     * Adds the class name of every home activity outside this app to the shared static set, which
     * the static block seeds with one name.
     */
    private static final void collectLauncherActivities(Context context) {
        String packageName = context.getPackageName();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();

        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            if (!packageName.equals(info.activityInfo.packageName)) {
                synchronized (AppLockManager.class) {
                    launcherActivities.add(info.activityInfo.name);
                }
            }
        }
    }

    private final void launchLockScreen(TopAppInfo top) {
        helper.launchLockScreen(top);
    }

    public static final boolean isTemporarilyUnlocked() {
        return temporarilyUnlocked;
    }

    private final boolean isAppLockActivity(TopAppInfo top) {
        return helper.isAppLockActivity(top);
    }

    private void scheduleLockCheck() {
        scheduleLockCheck(PASSWORD_PROTECTING);
    }

    private final boolean isExemptActivity(TopAppInfo top) {
        return helper.isExemptActivity(top);
    }

    private final boolean isOwnAppLocked() {
        return dataSet.isLocked(context.getPackageName());
    }

    public void resetUnlockSession() {
        unlockController.reset();
    }

    /**
     * Locks only when the top package is still currentPackage, or is this app while this app is
     * locked; any other top package clears currentPackage and ends the chain. A null top package
     * or the lock activity on top changes nothing and schedules nothing.
     */
    private final Runnable lockCheckRunnable = new Runnable() {
        @Override
        public void run() {
            String lockedPackage = null;

            try {
                TopAppMonitor topAppMonitor =
                        TopAppMonitor.getInstance(context);
                TopAppInfo topApp = topAppMonitor.getTopAppInfo();

                if (topApp.packageName != null && !isAppLockActivity(topApp)) {
                    synchronized (this) {
                        String topPackage = topApp.packageName;

                        if (topPackage.equals(currentPackage)
                                || (topPackage.equals(context.getPackageName())
                                && isOwnAppLocked())) {
                            lockedPackage = topPackage;
                        } else {
                            currentPackage = null;
                        }
                    }

                    if (lockedPackage != null) {
                        lockApp(topApp);
                    }
                }
            } catch (Exception e) {
                LogFacade.info("AppLockManager", "mLockCheckRunnable.run()", e);
                // After a failure the check retries in 500 ms.
                scheduleLockCheck(500);
            }
        }
    };

    public void scheduleLockCheck(long delay) {
        // Removing first keeps at most one check pending, so a new schedule replaces the old
        // delay.
        handler.removeCallbacks(lockCheckRunnable);
        handler.postDelayed(lockCheckRunnable, delay);
    }

    public void temporarilyUnlock(String packageName, long timeoutMillis) {
        synchronized (this) {
            unlockController.unlock(packageName, timeoutMillis);
            temporarilyUnlocked = true;

            // Cancels the check that would lock this package now that it is unlocked.
            if (packageName.equals(currentPackage)) {
                currentPackage = null;
                handler.removeCallbacks(lockCheckRunnable);
            }
        }
    }

    @Override
    public boolean lockApp(TopAppInfo top) {
        if (!isExemptActivity(top)) {
            String topPackage = top.packageName;
            boolean firstSeen = true;
            long now = SystemClock.elapsedRealtime();

            synchronized (this) {
                if (topPackage.equals(currentPackage)) {
                    // Give up when the same package keeps re-triggering the lock too quickly
                    if (CLASS_UNLOCKING > now - lastLockTime) {
                        // conflictCount is tested before it grows, so 17 re-locks each within 1000
                        // ms of the last still go ahead and the 18th returns false without
                        // updating lastLockTime.
                        if (MAX_CONFLICT < conflictCount++) {
                            if (LogFacade.isLoggable("AppLockManager", 5)) {
                                LogFacade.warn("AppLockManager", "lock() conflicts with " + topPackage);
                            }
                            return false;
                        }
                    } else {
                        conflictCount = 0;
                    }

                    lastLockTime = now;
                    firstSeen = false;
                } else {
                    // A new package is only recorded here; the lock screen shows on a later call
                    // if it is still on top.
                    currentPackage = topPackage;
                    conflictCount = 0;
                    lastLockTime = 0;
                }
            }

            if (firstSeen) {
                scheduleLockCheck();
            } else {
                launchLockScreen(top);
                // A lock screen has just been shown, so the temporary unlock flag ends.
                temporarilyUnlocked = false;
                scheduleLockCheck(500L);
            }

            return true;
        }

        return false;
    }

    public void stopUnlockSession() {
        unlockController.stop();
    }

    static {
        launcherActivities = new HashSet<String>();
        launcherActivities.add("com.google.android.gallery3d");
    }


}
