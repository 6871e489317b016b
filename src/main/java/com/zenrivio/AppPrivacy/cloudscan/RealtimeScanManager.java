/*
 * Watches package installs, updates and removals while the on-access scan runs, and sends each
 * newly installed or updated package to the cloud scanner as a background task. Each such package
 * is marked in the scan whitelist. The mark is cleared once a result for it is reported, whether
 * that result comes from the task's own callback or from reputation entries pushed by the
 * reputation manager. A scan task blocks its worker thread on a shared wait lock until the cloud
 * callback signals it or the timeout passes, and it cancels the scan if it is still unfinished.
 * Results and errors go to registered listeners through a copied snapshot of the listener list,
 * and changes to the two switch keys start or stop the receiver and observer registration.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.config.PrivacyConfigManager;
import com.zenrivio.AppPrivacy.data.ScanWhitelist;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.CloudScanner;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.cloudscan.scan.ReputationManager;
import com.zenrivio.cloudscan.scan.ScanCriteria;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One real-time scan coordinator per process; it reacts to config keys as a ConfigChangeListener,
 * and to pushed reputation entries and package removals as a ReputationObserver.
 */
public class RealtimeScanManager implements com.zenrivio.AppPrivacy.config.ConfigChangeListener, ReputationManager.ReputationObserver
{
    /*
     * How long the real time scan will wait before cancel a request to cloud
     * service.
     */
    private static int scanTimeout = 60 * 1000;
    /*
     * Singleton: ensure only one instance of RealtimeScanMgr for the whole App.
     */
    private static Object INSTANCE_LOCK = new Object();

    /*
     * Singleton: listener list lock.
     */
    private static Object listenersLock = new Object();

    /*
     * Singleton: waiter around scan until finish lock.
     */
    private static Object waitLock = new Object();

    /*
     * local instance.
     */
    private static RealtimeScanManager instance = null;

    /*
     * Singleton: Application context.
     */
    private Context context = null;

    /*
     * Singleton: privacy feature switch state.
     */
    private boolean cloudEnabled = false;

    /*
     * Singleton: on-access scan switch state.
     */
    private boolean oasEnabled = false;

    /*
     * Singleton: start state.
     */
    private boolean started = false;

    /*
     * Package Scan: BroadcastReceiver to receive package
     * ADD/REMOVED/REPLACED action.
     */
    private BroadcastReceiver packageReceiver = null;

    /*
     * Package Scan: all listeners to monitor the package scan result.
     */
    private List<PrivacyScanner.ScanListener> listeners = new LinkedList<PrivacyScanner.ScanListener>();

    /*
     * Package Scan: all pending package scan tasks.
     */
    private List<PackageScanTask> pendingTasks = new LinkedList<PackageScanTask>();

    /**
     * Singleton: Constructor
     */
    private RealtimeScanManager(Context contex) {
        // Keeps the application context rather than the caller's, because the singleton outlives
        // any activity and registers a broadcast receiver on this context.
        this.context = contex.getApplicationContext();
        // Both switches are read once here and afterwards updated only by onConfigChanged; start()
        // itself tests only oasEnabled, and the combined check with cloudEnabled happens in
        // onConfigChanged.
        cloudEnabled = PrivacyConfigManager.getInstance(this.context).isEnabled();
        oasEnabled = PrivacyConfigManager.getInstance(this.context).isOasEnabled();

        // Registering here means config changes reach this instance from construction onward, even
        // before start() is called.
        registerConfigListener();
    }

    /*
     * Singleton: Get the instance of RealtimeScanMgr.
     */
    public static RealtimeScanManager getInstance(Context context) {
        // Creation is guarded by INSTANCE_LOCK so concurrent first calls build only one instance.
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                // A null context is tolerated only once an instance exists; before that the method
                // returns null instead of throwing, so callers must check the result.
                if (context == null) {
                    return null;
                }
                instance = new RealtimeScanManager(context);
            }
        }

        return instance;
    }

    /*
     * Package Scan: cloud scan callback which will notify all listeners the
     * error/timeout occurred during scan.
     */
    private void notifyError(int errCode) {
        // Callbacks run over a copy, so a listener may add or remove itself during the loop
        // without a ConcurrentModificationException and without listenersLock being held.
        List<PrivacyScanner.ScanListener> listeners = snapshotListeners();
        for (PrivacyScanner.ScanListener listener : listeners) {
            // Errors are delivered through onProgress; notifyFinish calls this for every finished
            // scan, including errCode 0.
            listener.onProgress(errCode);
        }
    }

    /*
     * Package Scan: cloud scan callback which will notify all listeners the
     * package scan result.
     */
    private void notifyResult(PrivacyReputation result) {
        List<PrivacyScanner.ScanListener> listeners = snapshotListeners();
        for (PrivacyScanner.ScanListener listener : listeners) {
            listener.onItemFound(result);
        }
    }

    private void registerConfigListener() {
        PrivacyConfigManager.getInstance(context).addListener(this);
    }

    /**
     * Returns an empty list when there are no listeners, so the notify loops then do nothing.
     */
    private List<PrivacyScanner.ScanListener> snapshotListeners() {
        List<PrivacyScanner.ScanListener> clonednListeners = new ArrayList<PrivacyScanner.ScanListener>();
        synchronized (listenersLock) {
            if (listeners != null) {
                if (!listeners.isEmpty()) {
                    for (PrivacyScanner.ScanListener listener : listeners) {
                        clonednListeners.add(listener);
                    }
                }
            }
        }
        return clonednListeners;
    }

    private void notifyScanStarted() {
        List<PrivacyScanner.ScanListener> listeners = snapshotListeners();
        for (PrivacyScanner.ScanListener listener : listeners) {
            // Listeners are told a scan is starting through their onFinished callback, called once
            // per task before the cloud request is made.
            listener.onFinished();
        }
    }

    private void registerCloudListener() {
        // Registers this object as an observer so onEntriesUpdated and onPackagesRemoved receive
        // results pushed by the reputation manager.
        CloudScanSwitch.getInstance(context).getReputationManager()
                .addObserver(2, this);
    }

    private void unregisterCloudListener() {
        CloudScanSwitch.getInstance(context).getReputationManager().removeObserver(this);
    }

    private void registerPackageReceiver() {
        // Create BroadcastReceiver to receive package Add/remove/Replaced action.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkg_name = null;
                String action = intent.getAction();
                // Broadcasts without an action are ignored.
                if (action == null) {
                    return;
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // An install that is part of an update also fires ACTION_PACKAGE_REPLACED, so
                    // skipping it here keeps one update from being scanned twice.
                    if (true == intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        return;
                    }

                    Uri packageUri = intent.getData();
                    if (packageUri != null) {
                        // For a URI such as package:com.example.app, the scheme-specific part is
                        // the package name com.example.app.
                        pkg_name = packageUri.getEncodedSchemeSpecificPart();
                    }

                    if (pkg_name != null) {
                        // The package is marked before the task is submitted, so a reputation
                        // entry that arrives later through onEntriesUpdated is also reported for
                        // it.
                        ScanWhitelist.getInstance(RealtimeScanManager.this.context).update(
                                pkg_name, true);
                        PackageScanTask task = new PackageScanTask(pkg_name);
                        // The task runs on a background thread, and its call() removes it from
                        // pendingTasks when done.
                        BackgroundExecutor.submit(task);
                        synchronized (pendingTasks) {
                            pendingTasks.add(task);
                        }
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // Removal during an update is skipped so the package keeps its whitelist mark;
                    // the following REPLACED broadcast rescans it.
                    if (true == intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        return;
                    }

                    Uri packageUri = intent.getData();
                    if (packageUri != null) {
                        pkg_name = packageUri.getEncodedSchemeSpecificPart();
                    }

                    if (pkg_name != null) {
                        // An uninstalled package no longer needs a reported result, so its mark is
                        // cleared.
                        ScanWhitelist.getInstance(RealtimeScanManager.this.context).update(
                                pkg_name, false);
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // No EXTRA_REPLACING check is needed here, because this action fires only for
                    // updates and is the one that triggers the rescan.
                    Uri packageUri = intent.getData();
                    if (packageUri != null) {
                        pkg_name = packageUri.getEncodedSchemeSpecificPart();
                    }

                    if (pkg_name != null) {
                        ScanWhitelist.getInstance(RealtimeScanManager.this.context).update(
                                pkg_name, true);
                        PackageScanTask task = new PackageScanTask(pkg_name);
                        BackgroundExecutor.submit(task);
                        synchronized (pendingTasks) {
                            pendingTasks.add(task);
                        }
                    }
                }
            }
        };

        // Set the package add/replace/remove action to be intercepted
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The package data scheme is required because these broadcasts carry a package: URI;
        // without it the filter would match none of them.
        filter.addDataScheme("package");

        // Registered on the application context, which is the same context
        // unregisterPackageReceiver uses.
        context.registerReceiver(packageReceiver, filter);
    }

    private void unregisterPackageReceiver() {
        // The null check makes repeated unregister calls harmless, and clearing the field lets a
        // later start register a new receiver.
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    public void start() {
        // Requires the on-access switch and guards against a second registration, which would
        // deliver each package broadcast twice and scan the package twice.
        if (true == oasEnabled && started == false) {
            LogFacade.debug("PrivacyRealtimeScanMgr", "RealtimeScanMgr init. ");
            registerPackageReceiver();
            registerCloudListener();
            started = true;
        }
    }

    /**
     * Blocks the calling task thread on the static waitLock until signalWaiter notifies it or the
     * timeout elapses; a timeout of 0 or less waits with no limit. Because notify wakes one
     * arbitrary waiter, each task checks its own finished flag after waking rather than assuming
     * its scan ended.
     */
    public void waitForScan(long timeout) {
        synchronized (waitLock) {
            try {
                if (timeout > 0) {
                    waitLock.wait(timeout);
                } else {
                    waitLock.wait();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigChanged(String key) {
        boolean changed = true;
        // Only the two switch keys cause a start or stop; any other key leaves the state
        // unchanged.
        if (key.equals("apconfig_status")) {
            cloudEnabled = PrivacyConfigManager.getInstance(context).isEnabled();
        } else if (key.equals("apconfig_oas_status")) {
            oasEnabled = PrivacyConfigManager.getInstance(context).isOasEnabled();
        } else {
            changed = false;
        }

        if (changed) {
            // Both switches must be on to run; turning either one off calls stop(), which also
            // drops every registered listener.
            if (cloudEnabled && oasEnabled) {
                start();
            } else {
                stop();
            }
        }
    }

    @Override
    public void onEntriesUpdated(List<ScanCriteria> entries) {
        ScanWhitelist whitelist = ScanWhitelist.getInstance(context);
        for (ScanCriteria item : entries) {
            // Malformed entries are skipped rather than failing the whole batch.
            if (item == null || item.appInfo == null || item.appInfo.packageName == null) {
                continue;
            }

            // Only packages still marked from an install or update are reported, and clearing the
            // mark afterwards keeps a repeated entry for the same package from being reported
            // twice.
            if (true == whitelist.contains(item.appInfo.packageName)) {
                this.notifyResult(item.hashRule);
                whitelist.update(item.appInfo.packageName, false);
            }
        }
    }

    /*
     * Add a new package scan listener.
     */
    public boolean addListener(PrivacyScanner.ScanListener listener) {
        synchronized (listenersLock) {
            // Duplicates are ignored so each listener is notified once per event; the method
            // returns true whether or not the listener was new.
            if (false == listeners.contains(listener)) {
                listeners.add(listener);
            }

            return true;
        }
    }

    public void stop() {
        if (true == started) {
            /* Remove all listeners. */
            synchronized (listenersLock) {
                // Because the listeners are cleared here, callers must add them again after a
                // later start.
                listeners.clear();
            }

            unregisterPackageReceiver();
            unregisterCloudListener();
            started = false;
        }
    }

    @Override
    public void onPackagesRemoved(List<String> packages) {
        ScanWhitelist whitelist = ScanWhitelist.getInstance(context);
        for (String item : packages) {
            if (true == whitelist.contains(item)) {
                whitelist.update(item, false);
            }
        }
    }

    /*
     * Remove a package scan listener from listener list.
     */
    public boolean removeListener(PrivacyScanner.ScanListener listener) {
        synchronized (listenersLock) {
            // Returns true even when the listener was not registered.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }

            return true;
        }
    }

    /*
     * Signal the waiting thread.
     */
    public void signalWaiter() {
        synchronized (waitLock) {
            // Wakes one thread waiting in waitForScan.
            waitLock.notify();
        }
    }

    public boolean hasPendingTasks() {
        // Locks on the list itself, the same monitor the receiver and call() use when adding and
        // removing tasks.
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {
                for (PackageScanTask task : pendingTasks) {
                    // A task that is listed but already finished does not count; for example, a
                    // list holding one finished task and one running task returns true.
                    if (task.isPending()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /*
     * Package Scan Task: package scan tasks.
     */
    public class PackageScanTask implements Callable<Object>
    {
        private String packageName = null;
        /**
         * Set from the cloud item callback and returned by call(); it stays null when no item
         * result arrives.
         */
        private PrivacyReputation result = null;
        /**
         * Written by the callback thread under waitLock and read by the task thread after it
         * wakes; it is also set true after a timeout cancel.
         */
        private boolean finished = false;

        /* Constructor */
        public PackageScanTask(String packageName) {
            this.packageName = packageName;
        }

        /*
         * Package scan callback to notify the result.
         */
        class PackageScanCallback implements CloudScanner.ScanCallback {
            @Override
            public void onProgress(int errCode) {
                synchronized (waitLock) {
                    // Setting finished under waitLock before signalling lets the woken task see
                    // the flag when it checks after wait returns.
                    finished = true;
                }
                signalWaiter();
                notifyFinish(errCode);

            }

            @Override
            public void onItemResult(int errCode, String pkgName, ScanCriteria item) {
                if (item != null) {
                    // Stored so notifyFinish can report it once the scan ends.
                    result = item.hashRule;

                    onCloudResult(errCode, pkgName, item);
                }
            }
        }

        /**
         * Empty hook, called for each non-null item result.
         */
        public void onCloudResult(int errCode, String pkgName, ScanCriteria item) {
        }

        public void notifyFinish(int errCode) {
            if (LogFacade.isLoggable("PrivacyRealtimeScanMgr", 3)) {
                LogFacade.debug("PrivacyRealtimeScanMgr", "notifyFinish errorCode is " + errCode);
            }
            // Listeners always get onProgress with the code, and only a zero code with a stored
            // result also produces onItemFound; for example, errCode 0 with a result gives both
            // calls, while a nonzero code gives only the first.
            RealtimeScanManager.this.notifyError(errCode);
            if (errCode == 0 && result != null) {
                RealtimeScanManager.this.notifyResult(result);
                // Clears the mark using the package name from the result, so onEntriesUpdated does
                // not report the same package again.
                ScanWhitelist.getInstance(context).update(result.pkgName, false);
            }
        }

        boolean isPending() {
            return !finished;
        }

        @Override
        public Object call() throws Exception {
            // A null or empty name returns null without contacting the cloud scanner.
            if (packageName == null || packageName.length() == 0) {
                return null;
            }

            notifyScanStarted();

            CloudScanner scanner = CloudScanSwitch.getInstance(context).getScanner();
            // Starts the asynchronous cloud scan; results come back through PackageScanCallback on
            // another thread.
            CloudScanner.ScanTask task = scanner.scanPackage(packageName, new PackageScanCallback(), 0);
            // Waits up to scanTimeout, which is 60 * 1000 = 60000 ms.
            waitForScan(scanTimeout);
            // Still unfinished after the wait means a timeout or a wake-up meant for another task,
            // and the scan is then cancelled.
            if (!finished) {
                task.cancel();
                // Waits with no time limit until signalWaiter is called after the cancel.
                waitForScan(0L);
                // Marks the task finished even if the wait was woken by another task's signal, so
                // hasPendingTasks stops counting it.
                finished = true;
            }

            synchronized (pendingTasks) {
                pendingTasks.remove(this);
            }

            // Returns the reputation from the last item result, or null if none arrived.
            return result;
        }
    }
}
