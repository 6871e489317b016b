/*
 * Receives system broadcasts for connectivity, package installs, replacements and removals, boot
 * and clock changes, and passes each one to the cloud scan components. onReceive stores the
 * application context in a field that all handlers share, then runs dispatchAction on
 * BackgroundExecutor. Connectivity, added and replaced events are handled only while
 * CloudScanSwitch reports some feature enabled; boot, removal and time changes are always handled.
 * A nested timer helper merges bursts of connectivity changes and, after three seconds, notifies
 * the synchronizer and both report managers. Package events update ReputationManager, and
 * replacements and removals also update CloudSynchronizer.
 */
package com.zenrivio.cloudscan.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

import java.util.Timer;
import java.util.TimerTask;

public class CloudScanReceiver extends BroadcastReceiver {

    private static final String TAG = "CloudScanReceiver";
    
    /**
     * One handler per receiver instance, so changes are merged only across broadcasts delivered to
     * this same instance.
     */
    private NetworkChangeHandler networkHandler = new NetworkChangeHandler();
    /**
     * Set on every onReceive and read by the handlers and the timer task on other threads.
     */
    private Context appContext;
    
    /**
     * Coalesces bursts of connectivity changes into a single delayed check.
     */
    private class NetworkChangeHandler {
        /**
         * True from scheduling until the task starts running; volatile because the timer thread
         * clears it outside the handler lock.
         */
        private volatile boolean connectionPending = false;
        private Timer           timer;
        private TimerTask       pendingTask;
        
        private synchronized void scheduleNetworkCheck(final Intent intent) {
            // Changes that arrive while a check is pending are dropped, so the check uses the
            // first intent of the burst; for example, three changes within three seconds produce
            // one notification.
            if (connectionPending) {
                LogFacade.debug(TAG, "Ignore the network state change.");
            } else {
                // One Timer is created lazily and reused for every later check.
                if (timer == null) {
                    timer = new Timer();
                }
                
                // a TimerTask can only be scheduled once
                pendingTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Cleared first, so a change that arrives while the notifications run
                        // schedules a new check.
                        connectionPending = false;
                        // The connected flag is only logged; the components notified below receive
                        // no argument.
                        Boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "Network state changed to " + connected);
                        }
                        
                        CloudSynchronizer.getInstance(appContext).onNetworkChanged();
                        ActionReportManager.getInstance(appContext).pickRandomTime();
                        InfectionReportManager.getInstance(appContext).pickRandomTime();
                    }
                };
                
                // Set before scheduling while the handler lock is still held, so a concurrent call
                // sees the check as pending.
                connectionPending = true;
                timer.schedule(pendingTask, 3 * 1000L);
            }
        }
    }
    
    /**
     * Runs on a time change: compares the wall clock with the stored boot time plus the time since
     * boot, records the boot time again, and purges reputation data when the two differ by a
     * minute or more.
     */
    private void checkClockDrift() {
        CloudSettings settings = (CloudSettings) SettingsHolder.getInstance(appContext);
        long lastSyncTime = settings.getBootTime();
        long elapsedTime = SystemClock.elapsedRealtime();
        // difference between the current wall clock and the one expected from the recorded boot time
        long delta = System.currentTimeMillis() - (lastSyncTime + elapsedTime);
        // Saved after delta is computed, so delta is measured against the value stored earlier.
        settings.saveBootTime();
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "delta = " + delta);
        }
        
        // Example: stored boot time 1,000,000 ms, 500,000 ms since boot, wall clock 1,600,000 ms
        // gives delta 100,000, which is at least 60,000, so purgeOlderThan receives 100000. A
        // clock moved backwards gives a negative delta, which is passed with its sign.
        long f = Math.abs(delta);
        if (f >= 60 * 1000) {
            ReputationManager repMgr = ReputationManager.getInstance(appContext);
            repMgr.purgeOlderThan(delta);
        }
    }
    
    private void onBootCompleted() {
        CloudSettings settings = (CloudSettings) SettingsHolder.getInstance(appContext);
        // Records the boot time that later checkClockDrift calls compare against.
        settings.saveBootTime();
    }
    
    private void onConnectivityChanged(final Intent intent) {
        networkHandler.scheduleNetworkCheck(intent);
    }
    
    private void onPackageReplaced(final Intent intent) {
        LogFacade.debug(TAG, "Pacakge is replaced!");
        Uri data = intent.getData();
        // For a package: URI the scheme-specific part is the package name; with no URI the method
        // does nothing.
        final String pkgName = (data == null) ? null : data.getEncodedSchemeSpecificPart();

        if (pkgName != null) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "Package " + pkgName + " is replaced!");
            }

            AppInfoGenerator appInfoGen = AppInfoGenerator.getInstance(appContext);
            CloudScanSwitch feature = CloudScanSwitch.getInstance(appContext);
            ReputationManager repMgr = feature.getReputationManager();

            try {
                appInfoGen.open();
                
                AppInfo info = appInfoGen.getAppInfo2(pkgName);
                // Updates the hash, developer ids and dex hashes, then sends the updated info to
                // both the reputation store and the synchronizer; a null info skips both.
                if (info != null) {
                    info.sha256 = appInfoGen.getPackageSha256(pkgName);
                    info.developerIds = appInfoGen.getDeveloperIds(pkgName);
                    info.dexHashes = appInfoGen.getDexHashes(pkgName);
    
                    repMgr.updateInfo(pkgName, info);
                    CloudSynchronizer.getInstance(appContext).updatePackage(pkgName, info);
                }

            } catch (Exception e) {
            } finally {
                // Runs on every path, including when a lookup throws.
                appInfoGen.close2();
            }
        }
    }
    
    private void onPackageAdded(final Intent intent) {
        LogFacade.debug(TAG, "New pacakge is added!");
        Uri data = intent.getData();
        final String pkgName = (data == null) ? null : data.getEncodedSchemeSpecificPart();

        // Added events that belong to a replacement are ignored here as well as in dispatchAction;
        // the replaced broadcast covers them.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (pkgName != null) {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "New pacakge " + pkgName + " is added!");
                }

                CloudScanSwitch switchObj = CloudScanSwitch.getInstance(appContext);
                ReputationManager repMgr = switchObj.getReputationManager();
                
                repMgr.addPackage(pkgName, 15);
            }
        }
    }
    
    private void onPackageRemoved(final Intent intent) {
        LogFacade.debug(TAG, "Pacakge is removed!");
        Uri data = intent.getData();
        final String pkgName = (data == null) ? null : data.getEncodedSchemeSpecificPart();

        // A removal that belongs to an update is skipped, so the package's entries are kept
        // through the replacement.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (pkgName != null) {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "Pacakge " + pkgName + " is removed!");
                }

                CloudScanSwitch switchObj = CloudScanSwitch.getInstance(appContext);
                ReputationManager repMgr = switchObj.getReputationManager();
                // Removed from the synchronizer before the reputation store.
                CloudSynchronizer.getInstance(appContext).removePackage(pkgName);
                repMgr.removePackage(pkgName);
            }
        }
    }
    
    void dispatchAction(Intent intent) {
        String action = intent.getAction();
        
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "Get action " + action);
        }
        
        CloudScanSwitch cs = CloudScanSwitch.getInstance(appContext);
        // A null switch counts as off.
        boolean isOn = (cs != null) && cs.isAnyEnabled();
        if (isOn) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onConnectivityChanged(intent);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                onPackageAdded(intent);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                onPackageReplaced(intent);
            }
        }
        
        // Handled whether or not any feature is on, so boot time, removals and clock checks stay
        // current while scanning is off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBootCompleted();
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            onPackageRemoved(intent);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            checkClockDrift();
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Keeps the application context rather than the receiver's context, because the background
        // task uses it after onReceive returns.
        this.appContext = context.getApplicationContext();
        if (intent != null) {
            // The work runs off the calling thread; a null intent is ignored.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    dispatchAction(intent);
                }
            }, 1);
        }
    }

}
