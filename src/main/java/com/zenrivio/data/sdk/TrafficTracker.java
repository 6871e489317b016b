/*
 * Measures per-app network traffic by sampling cumulative byte counters (per-uid files under
 * /proc/uid_stat, or device-wide TrafficStats for the total entry keyed -1) and keeping the deltas
 * in a cache of baseline/latest snapshot pairs keyed by uid. Traffic for each app is split into
 * foreground and background by the top app carried in each event. Broadcasts, top-app changes and
 * requestFlush all become UsageEvents queued to one worker thread that runs processEvent.
 * processEvent adds new packages, samples every entry, writes the deltas since each baseline to
 * the database in one transaction when a flush is due, notifies listeners and removes uninstalled
 * packages. start() must run first: it registers callbacks, starts the worker and posts
 * startTracking, which zeroes the cache and schedules the periodic task; stop() and release() undo
 * this.
 */
package com.zenrivio.data.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.zenrivio.data.tracking.PackageState;
import com.zenrivio.data.tracking.PeriodicRefreshTask;
import com.zenrivio.data.tracking.UsageEvent;
import com.zenrivio.data.tracking.UsageSnapshot;
import com.zenrivio.data.db.UsageDatabase;
import com.zenrivio.data.receiver.DataManagerCommonReceiver;
import com.zenrivio.monitor.TopAppMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * A util class for tracking network usage of applications
 * 
 */
public class TrafficTracker implements
        DataManagerCommonReceiver.ReceiverCallback,
        TopAppMonitor.TopAppCallback {

    /**
     * Tag for all log output; every debug message is built only after LogFacade reports this tag
     * loggable at DEBUG.
     */
    private static final String LOG_TAG = "MonitorEventProcessor";

    /**
     * Lazily created by getInstance under the class lock and kept for the life of the process.
     */
    static private TrafficTracker sInstance = null;

    private Context appContext = null;

    /**
     * True between startTracking and stopTracking; dispatchIfTracking drops events while false,
     * and add/remove events copy it so processEvent knows whether to sample.
     */
    private boolean tracking = false;

    /**
     * Guards start() and stop() so receivers and the worker thread are set up and torn down once
     * per start.
     */
    private boolean started = false;

    /**
     * Set only when initialize builds the cache without an exception; release() clears it.
     */
    private boolean initialized = false;

    /**
     * Worker that runs processEvent; while null, dispatchEvent drops every event.
     */
    private TrackThread trackThread = null;

    /**
     * One timer shared by every periodic task; cancelled tasks are purged but the timer itself is
     * kept.
     */
    private Timer timer = new Timer();

    private PeriodicRefreshTask refreshTask = null;

    // the previous and current foreground package
    private PackageState packageState = new PackageState();

    // All the tracked usage pairs, keyed by uid
    private SparseArray<List<UsagePair>> entriesByUid = new SparseArray<List<UsagePair>>();

    /**
     * Serializes startTracking and stopTracking so the tracking flag and the periodic task change
     * together.
     */
    private Object lock = new Object();

    // the uid of this application
    private int ownUid = 0;

    /**
     * Written by initialize and onTopAppChanged; trackUsage does not read it and uses the
     * foreground uid carried by the event.
     */
    private int foregroundUid = 0;

    /**
     * Amounts to take off this application's own uid; trackUsage copies and replaces it under its
     * monitor at the start of each pass.
     */
    private UsageSnapshot pendingTotals = new UsageSnapshot();

    /**
     * Listeners are iterated through getSnapshot() on an executor thread in notifyListeners.
     */
    private final SnapshotList<UsageListener> listeners = new SnapshotList<UsageListener>();

    private UsageDatabase database;

    /**
     * Private so getInstance is the only way in; a failing database constructor becomes an
     * unchecked IllegalStateException, and the cache is built before the instance is returned.
     */
    private TrafficTracker(Context context) {
        appContext = context.getApplicationContext();
        try {
            database = new UsageDatabase(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        initialize();
    }
    
    /**
     * Picks which of several packages sharing one uid gets sampled: the one whose package appears
     * earliest in the recent-task list. Example: pairs [A, B] with tasks [X, B, A] gives B rank 1
     * and A rank 2, so 1 is returned; with no match at all the result stays 0.
     */
    private int findTopTaskIndex(List<UsagePair> pairs) {
        // Starts above any index the loop can reach, since at most 16 tasks are requested.
        int minRank = 99;
        int result = 0;
        int pairsSize = pairs.size();
        
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // RECENT_WITH_EXCLUDED also returns tasks hidden from the recents screen.
        final List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(16,ActivityManager.RECENT_WITH_EXCLUDED);
        
        for(int i=0; i<pairsSize; ++i) {
            UsagePair pair = pairs.get(i);
            UsageSnapshot curSnap = pair.latest;
            int tasksCount = tasks.size();
            
            for(int j=0; j<tasksCount; ++j) {
                ActivityManager.RecentTaskInfo recentTask = tasks.get(j);
                String pkgName = recentTask.baseIntent.getComponent().getPackageName();
                if (curSnap.getPackageName().equals(pkgName)) {
                    if (minRank > j) {
                        minRank = j;
                        result = i;
                    }
                    // Only the first matching task counts for each pair, which is its most recent
                    // position.
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Sums the TCP and UDP receive counters for the uid; a missing file counts as 0, so a uid
     * without stats reads 0.
     */
    private long getRxBytes(int uid) {
        final String uidStats = "/proc/uid_stat/";
        StringBuilder bsRxStatsBuilder = new StringBuilder(uidStats);
        bsRxStatsBuilder.append(uid);
        String procUidPath = bsRxStatsBuilder.toString();
        long result = 0;
        File fileTcpRx = new File(procUidPath, "tcp_rcv");
        File fileUdpRx = new File(procUidPath, "udp_rcv");
        
        result = readByteCounter(fileTcpRx);
        result += readByteCounter(fileUdpRx);
        
        return result;
    }
    
    /**
     * Returns the first line of the file parsed as a long, or 0 when the file is missing, empty or
     * an IOException occurs.
     */
    private long readByteCounter(File file) {
        long count = 0;
        FileReader fileReader = null;
        BufferedReader reader = null;
        String value = null;
        
        if (file.exists()) {
            try {
                fileReader = new FileReader(file);
                reader = new BufferedReader(fileReader);
                value = reader.readLine();
                if (value != null) {
                    count = Long.parseLong(value);
                }
            } catch (IOException ioe) {
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ioe) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } else {
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, " file not found " + file);
            }
        }
        return count;
    }

    /**
     * Builds a snapshot holding only raw cumulative counters for the uid; uid -1 reads device-wide
     * totals instead of per-uid files.
     */
    private UsageSnapshot createSnapshot(int uid, String pkg) {
        // uid -1 stands for the total of all applications
        boolean isGlobal = (uid == -1);
        long rx = isGlobal
                ? TrafficStats.getTotalRxBytes() : getRxBytes(uid);
        long tx = isGlobal
                ? TrafficStats.getTotalTxBytes() : getTxBytes(uid);
        UsageSnapshot delta = new UsageSnapshot(uid, pkg);
        delta.setRxCounter(rx);
        delta.setTxCounter(tx);
        return delta;
    }
    
    /**
     * A null context returns null without creating anything; the first non-null context creates
     * the instance, and later contexts are ignored.
     */
    public static TrafficTracker getInstance(Context context) {
        synchronized (TrafficTracker.class) {
            if (context == null)
                return null;
            if (sInstance == null)
                sInstance = new TrafficTracker(context);
            return sInstance;
        }
    }

    private void flushToDatabase(SQLiteDatabase db, String date) {
        final int count = entriesByUid.size();
        // Each pair is handed to flushEntry; pairs with no new traffic keep their baseline, so
        // their delta keeps growing until a later flush.
        for (int i = 0; i < count; i++) {
            final List<UsagePair> pairs = entriesByUid.valueAt(i);
            for (UsagePair uw : pairs) {
                if (flushEntry(db, uw, date)) {
                    uw.baseline = uw.latest;
                    uw.latest = uw.latest.copy();
                }
            }
        }
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG,
                    "total Rx " + TrafficStats.getTotalRxBytes() +
                    " total Tx " + TrafficStats.getTotalTxBytes());
        }
    }
    
    /**
     * Removes the first pair whose package name matches and drops the uid key once its list is
     * empty, so later lookups for that uid return null; if nothing matches, it only logs.
     */
    private void removeFromCache2(String pkgName) {
        int uidIdx = -1;
        int uid = -1;
        UsagePair uwFound = null;
        List<UsagePair> pairsFound = null;
        
        for(int i=0; i<entriesByUid.size(); ++i) {
            List<UsagePair> pairs = entriesByUid.valueAt(i);
            for(UsagePair pair : pairs) {
                UsageSnapshot curSnap = pair.latest;
                if (curSnap.getPackageName().equals(pkgName)) {
                    uidIdx = i;
                    uwFound = pair;
                    break;
                }
            }
            
            // Stops scanning further uids after the first match.
            if (uwFound != null) {
                break;
            }
        }
        
        if (uidIdx != -1 && uwFound != null) {
            uid = entriesByUid.keyAt(uidIdx);
            pairsFound = entriesByUid.valueAt(uidIdx);
            if (pairsFound != null) {
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "removeFromCache() is going to remove " + uwFound.toString());
                }
                pairsFound.remove(uwFound);
                
                if (pairsFound.isEmpty()) {
                    entriesByUid.remove(uid);
                }
            }
        }
        else {
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, String.format(
                        "removeFromCache() not found pkgName %s", pkgName));
            }
        }
    }
    
    /**
     * Runs the callbacks through BackgroundExecutor instead of on the calling thread; day and
     * bytes are captured as finals for the Runnable.
     */
    private void notifyListeners(final String day, final long bytes) {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                final Iterator<UsageListener> itr = listeners.getSnapshot().iterator();
                while (itr.hasNext()) {
                    final UsageListener uw = itr.next();
                    uw.onUsageUpdated(day, bytes);
                }
            }
        });
    }

    /**
     * Writes the traffic since the baseline only when rx+tx grew. Example: baseline rx 1000, tx
     * 500 and latest rx 4000, tx 700 give a 3200 increase, so the row gets tx 200, rx 3000 plus
     * the fg/bg deltas. The insert's result is returned, but the baseline advances whenever there
     * was traffic.
     */
    private boolean flushEntry(SQLiteDatabase dbwrapper, UsagePair uw, String date) {
        boolean flushed = false;

        final UsageSnapshot base = uw.baseline;
        final UsageSnapshot latest = uw.latest;
        flushed = (latest.getRxBytes() + latest.getTxBytes() - (base.getRxBytes() + base.getTxBytes())) > 0;
        if (flushed) {
            long txbyteFlushLatest = latest.getTxBytes() - base.getTxBytes();
            long rxbyteFlushLatest = latest.getRxBytes() - base.getRxBytes();

            long fgbyteFlushLatest = latest.getForegroundBytes() - base.getForegroundBytes();
            long bgbyteFlushLatest = latest.getBackgroundBytes() - base.getBackgroundBytes();

            flushed = database.insertUsage(dbwrapper, date, latest.getPackageName(), txbyteFlushLatest,
                    rxbyteFlushLatest, fgbyteFlushLatest, bgbyteFlushLatest);
            
            // Advancing the baseline makes the next flush write only what came after this one.
            uw.baseline = uw.latest;
            uw.latest = uw.latest.copy();
        }
        return flushed;
    }

    // This method checks if the usage snapshot capture should happen:
    // after five minutes or 2 MB of traffic since the baseline.
    private boolean shouldFlush(UsageSnapshot newer, UsageSnapshot older) {
        // Example: timestamps 0 and 300000 meet the time rule; a 2097152-byte rx+tx increase meets
        // the byte rule on its own.
        boolean conditionMet = false;
        long timeDiff = newer.getTimestamp() - older.getTimestamp();
        long byteDiff = newer.getRxBytes() + newer.getTxBytes() - (older.getRxBytes() + older.getTxBytes());
        conditionMet = (timeDiff - 300000L >= 0) || byteDiff >= 2097152L;
        return conditionMet;
    }

    /**
     * Same as getRxBytes but sums the TCP and UDP send counters.
     */
    private long getTxBytes(int uid) {
        final String uidStats = "/proc/uid_stat/";
        StringBuilder bsTxStatsBuilder = new StringBuilder(uidStats);
        bsTxStatsBuilder.append(uid);
        String procUidPath = bsTxStatsBuilder.toString();
        long result = 0;
        File fileTcpTx = new File(procUidPath, "tcp_snd");
        File fileUdpTx = new File(procUidPath, "udp_snd");
        
        result = readByteCounter(fileTcpTx);
        result += readByteCounter(fileUdpTx);
        
        return result;
    }

    /**
     * Unlike initialize, this checks no INTERNET permission, sets no timestamps or counters, and
     * adds a pair even if the package already has one.
     */
    private void addToCache(String pkgName) {
        int uid = PackageUtils.getUid(appContext,pkgName);
        // Fetch the list element of this pending event
        List<UsagePair> uwList = entriesByUid.get(uid);

        if (uwList == null) {
            uwList = new ArrayList<UsagePair>(1);
            entriesByUid.put(uid, uwList);
        }

        UsageSnapshot baseline = new UsageSnapshot(uid, pkgName);
        UsageSnapshot latest = baseline.copy();
        UsagePair uw = new UsagePair(baseline, latest);
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "is going to add " + uw.toString());
        }
        uwList.add(uw);
    }

    /**
     * Hands the addition to the worker so that only that thread adds the entry to the cache;
     * flushAll is false.
     */
    private void onPackageAdded(String pkgName) {
        UsageEvent event = new UsageEvent(packageState, false);
        event.setAddedPackage(pkgName);
        event.setTracking(isTracking());
        dispatchEvent(event);
    }

    /**
     * Returns true when the event was queued, and false with the event dropped when no worker
     * thread exists.
     */
    private boolean dispatchEvent(UsageEvent pendingEvent) {
        boolean res = false;
        if (trackThread != null) {
            trackThread.enqueue(pendingEvent);
            res = true;
        }
        return res;
    }

    /**
     * Uses flushAll true so processEvent writes all pending usage before the package's entry is
     * removed.
     */
    private void onPackageRemoved(String pkgName) {
        UsageEvent event = new UsageEvent(packageState, true);
        event.setRemovedPackage(pkgName);
        event.setTracking(isTracking());
        dispatchEvent(event);
    }

    // Updates all entries' usage delta and computes the aggregate usage delta
    private void trackUsage(UsageEvent event) {
        // The total entry under key -1 comes from initialize; this pass depends on it existing.
        final UsageSnapshot totalAccumulator = entriesByUid.get(-1).get(0).latest;
        
        final int uwListCount = entriesByUid.size();
        UsageSnapshot pendingItemsToReport;

        // Takes the pending amounts and resets the field in one step, so each amount is applied to
        // at most one pass.
        synchronized (pendingTotals) {
            pendingItemsToReport = pendingTotals.copy();
            pendingTotals = new UsageSnapshot();
        }

        // Walks every uid key, including -1 for the device total.
        for (int i = uwListCount - 1; i >= 0; i--) {
            final List<UsagePair> uwList = entriesByUid.valueAt(i);
            final int uwInListCount = uwList.size();
            // several packages share this uid: only the most recent task is counted
            boolean calcTopTask = uwInListCount > 1;
            int topTaskIdx = 0;
            if (calcTopTask) {
                // The other packages sharing this uid are skipped below, so one uid's traffic is
                // counted once.
                topTaskIdx = findTopTaskIndex(uwList);
            }
            
            for (int j = 0; j < uwInListCount; j++) {
                if (calcTopTask && j != topTaskIdx) {
                    continue;
                }
                
                // Retrieve the last-known aggregate usage data for this entry
                final UsageSnapshot lastDelta = uwList.get(j).latest;
                int uidToCalcTraffic = lastDelta.getUid();
                // Create a new current delta w/current data
                UsageSnapshot current = createSnapshot(lastDelta.getUid(), lastDelta.getPackageName());
                // Record the event's timestamps
                lastDelta.setElapsedRealtime(event.getElapsedRealtime());
                lastDelta.setWallTime(event.getWallTime());

                // Compute usage
                long rdiff = current.getRxCounter() - lastDelta.getRxCounter();
                long tdiff = current.getTxCounter() - lastDelta.getTxCounter();
                long totaldiff = rdiff + tdiff;

                // Store the new current delta
                lastDelta.setRxCounter(current.getRxCounter());
                lastDelta.setTxCounter(current.getTxCounter());

                // Update the last known aggregate usage data
                lastDelta.setRxBytes(lastDelta.getRxBytes() + rdiff);
                lastDelta.setTxBytes(lastDelta.getTxBytes() + tdiff);
                
                // For this app's own uid, the pending amounts are subtracted only when this pass
                // saw at least that much. Example: pending rx 100 and tx 50 with totaldiff 400
                // take 100 off rx and 50 off tx; with totaldiff 120 nothing is taken, and the
                // amounts are gone because pendingTotals was already reset.
                if (uidToCalcTraffic == ownUid && totaldiff >= pendingItemsToReport.getRxBytes()
                        + pendingItemsToReport.getTxBytes()) {
                    if (pendingItemsToReport.getRxBytes() > 0) {
                        lastDelta.setRxBytes(lastDelta.getRxBytes() - pendingItemsToReport.getRxBytes());
                    }
                    if (pendingItemsToReport.getTxBytes() > 0) {
                        lastDelta.setTxBytes(lastDelta.getTxBytes() - pendingItemsToReport.getTxBytes());
                    }
                }

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    if (lastDelta.getRxBytes() + lastDelta.getTxBytes() > 1024) {
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  Rx = " + lastDelta.getRxBytes());
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  Tx = " + lastDelta.getTxBytes());
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  RX + TX = "
                                + (lastDelta.getRxBytes() + lastDelta.getTxBytes()));
                    }
                }
                // Store the fg/bg data
                if (uidToCalcTraffic == -1) continue;

                // The total entry was skipped above, so its fg/bg values are only the sum of the
                // per-app diffs added here. A uid counts as foreground only when it equals the
                // event's foreground uid.
                if (uidToCalcTraffic == event.getForegroundUid()) {
                    // Update the last known aggregate usage data
                    lastDelta.setForegroundBytes(lastDelta.getForegroundBytes() + totaldiff);

                    totalAccumulator.setForegroundBytes(totalAccumulator.getForegroundBytes() + totaldiff);
                } else {
                    lastDelta.setBackgroundBytes(lastDelta.getBackgroundBytes() + totaldiff);

                    totalAccumulator.setBackgroundBytes(totalAccumulator.getBackgroundBytes() + totaldiff);
                }
                // Applies the same own-uid subtraction to fg/bg, on both the entry and the total
                // accumulator, under the same at-least-as-much rule.
                if (uidToCalcTraffic == ownUid
                        && totaldiff >= pendingItemsToReport.getForegroundBytes() + pendingItemsToReport.getBackgroundBytes()) {
                    if (pendingItemsToReport.getForegroundBytes() > 0) {
                        long temp = lastDelta.getForegroundBytes() - pendingItemsToReport.getForegroundBytes();
                        lastDelta.setForegroundBytes(temp);
                        temp = totalAccumulator.getForegroundBytes() - pendingItemsToReport.getForegroundBytes();
                        totalAccumulator.setForegroundBytes(temp);
                    }
                    if (pendingItemsToReport.getBackgroundBytes() > 0) {
                        long temp = lastDelta.getBackgroundBytes() - pendingItemsToReport.getBackgroundBytes();
                        lastDelta.setBackgroundBytes(temp);
                        temp = totalAccumulator.getBackgroundBytes() - pendingItemsToReport.getBackgroundBytes();
                        totalAccumulator.setBackgroundBytes(temp);
                    }
                }
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    if (lastDelta.getForegroundBytes() + lastDelta.getBackgroundBytes() > 1024) {
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  Fg = " + lastDelta.getForegroundBytes());
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  Bg = " + lastDelta.getBackgroundBytes());
                        LogFacade.debug(LOG_TAG, lastDelta.getPackageName() + "  Bg + Fg = "
                                + (lastDelta.getForegroundBytes() + lastDelta.getBackgroundBytes()));
                    }
                }
            }
        }
    }

    // This method initializes the application cache
    private boolean initialize() {
        // Runs its body once until release() clears the flag; ownUid lets trackUsage find this
        // app's own traffic.
        if (!initialized) {
            // get self uid
            boolean result = false;
            ownUid = appContext.getApplicationInfo().uid;

            // Seeds the package state with the current top app so the first events already carry a
            // foreground uid.
            String topAppPkgName = TopAppMonitor.getInstance(appContext).getTopAppInfo().packageName;
            if (!TextUtils.isEmpty(topAppPkgName)) {
                foregroundUid = PackageUtils.getUid(appContext, topAppPkgName);
                
                packageState.newUid = foregroundUid;
                packageState.newPackage = topAppPkgName;
            }
            
            // Calculate the keys for the installed apps and initialize
            // the cache
            try {
                long currTimeMillis = System.currentTimeMillis();
                long elapsRealTime = SystemClock.elapsedRealtime();
                // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept; only
                // packages holding INTERNET are cached, and packages sharing a uid end up in one
                // list.
                final List<PackageInfo> apps = appContext.getPackageManager()
                        .getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
                for (final PackageInfo app : apps) {
                    final boolean hasInternetAccess = PackageUtils.hasPermission(appContext, Manifest.permission.INTERNET, app.packageName);
                    if (hasInternetAccess) {
                        int uid = app.applicationInfo.uid;
                        UsageSnapshot baseline = new UsageSnapshot(uid, app.packageName);
                        baseline.setElapsedRealtime(elapsRealTime);
                        baseline.setWallTime(currTimeMillis);
                        // Baseline and latest start as equal copies, so the first delta is zero.
                        UsagePair uw = new UsagePair(baseline, baseline.copy());
                        List<UsagePair> uwList = entriesByUid.get(uid);
                        if (uwList == null) {
                            uwList = new ArrayList<UsagePair>(1);
                            entriesByUid.put(uid, uwList);
                        }
                        uwList.add(uw);
                    }
                }
                // Add in the total aggregate usage entry
                UsageSnapshot baseline = UsageSnapshot.createTotal();
                baseline.setElapsedRealtime(elapsRealTime);
                baseline.setWallTime(currTimeMillis);
                final List<UsagePair> uw = new ArrayList<UsagePair>(1); 
                uw.add(new UsagePair(baseline, baseline.copy()));
                entriesByUid.put(baseline.getUid(), uw);
                result = true;
            } catch (Exception e) {
            }

            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, Thread.currentThread().getName() + " MonitorEventProcessor initialized");
            }
            initialized = result;
        }
        return initialized;
    }

    private void registerReceivers() {
        // Top-app changes arrive in onTopAppChanged, and broadcasts from DataManagerCommonReceiver
        // arrive in onReceive.
        TopAppMonitor.getInstance(appContext).requestTopApp(this, 0);
        DataManagerCommonReceiver.register(this);
    }

    private void unregisterReceivers() {
        TopAppMonitor.getInstance(appContext).addTopAppCallback(this);
        // After this, onReceive gets no more broadcasts from DataManagerCommonReceiver.
        DataManagerCommonReceiver.unregister(this);
    }

    // Resets every cached entry to the current counters and zeroes its deltas
    private void refreshCacheOnStart() {
        // Sets both snapshots of every entry to the current counters with zero deltas, so traffic
        // from while tracking was off is never counted.
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, Thread.currentThread().getName() + " updateCacheForStart begin...");
        }
        int uid;
        for (int i = 0; i < entriesByUid.size(); i++) {
            uid = entriesByUid.keyAt(i);
            final List<UsagePair> uw = entriesByUid.get(uid);
            for (UsagePair entry : uw) {
                long currTimeMillis = System.currentTimeMillis();
                long elapsRealTime = SystemClock.elapsedRealtime();

                entry.latest.setWallTime(currTimeMillis);
                entry.latest.setElapsedRealtime(elapsRealTime);
                entry.baseline.setWallTime(currTimeMillis);
                entry.baseline.setElapsedRealtime(elapsRealTime);

                long rx = 0;
                long tx = 0;
                boolean isGlobal = (uid == -1);
                rx = isGlobal
                        ? TrafficStats.getTotalRxBytes() : getRxBytes(uid);
                tx = isGlobal
                        ? TrafficStats.getTotalTxBytes() : getTxBytes(uid);
                entry.latest.setRxCounter(rx);
                entry.latest.setTxCounter(tx);
                entry.baseline.setRxCounter(rx);
                entry.baseline.setTxCounter(tx);
                // Zero out the deltas
                entry.latest.setRxBytes(0);
                entry.latest.setTxBytes(0);
                entry.latest.setForegroundBytes(0);
                entry.latest.setBackgroundBytes(0);
                entry.baseline.setRxBytes(0);
                entry.baseline.setTxBytes(0);
                entry.baseline.setForegroundBytes(0);
                entry.baseline.setBackgroundBytes(0);

                // For debugging
                if (i == 0) {
                    // Only entries of the first uid key are logged.
                    if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                        LogFacade.debug(LOG_TAG, entry.toString());
                    }
                }
            }
        }
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, Thread.currentThread().getName() + " updateCacheForStart end...");
        }
    }

    // Flush updated stats.
    private void flushNow() {
        // Called from stopTracking while tracking is still true, so dispatchIfTracking accepts
        // this flush-all event.
        requestFlush(true);
    }

    private void schedulePeriodicTask() {
        // Cancels any earlier task so only one periodic task runs at a time.
        if (refreshTask != null) {
            refreshTask.cancel();
            timer.purge();
        }

        refreshTask = new PeriodicRefreshTask(appContext);
        // The first run is immediate, then every 10000 ms at a fixed rate.
        timer.scheduleAtFixedRate(refreshTask, 0L, 10000L);
    }

    private void cancelPeriodicTask() {
        // cancel the refresh periodic task
        if (refreshTask != null) {
            refreshTask.cancel();
            timer.purge();
        }
    }

    /**
     * Removes both the in-memory entries and every stored usage row.
     */
    private void clearCache() {
        entriesByUid.clear();
        database.clearAll();
    }

    private void startTracking() {
        synchronized (lock) {
            // Does nothing if already tracking or PackageUtils.isEnabled is false; the cache is
            // reset before the periodic task starts, so its first run sees zero deltas.
            if (!tracking && PackageUtils.isEnabled(appContext)) {
                refreshCacheOnStart();
                schedulePeriodicTask();
                tracking = true;
            }
        }
    }

    private void stopTracking() {
        synchronized (lock) {
            // The flush must be queued before tracking becomes false, because dispatchIfTracking
            // drops events afterwards.
            if (tracking) {
                // flush pending usage before stopping
                flushNow();
                cancelPeriodicTask();
                tracking = false;
            }
        }
    }

    private void startTrackThread() {
        // Creates at most one worker; it must exist before tracking starts for events to be
        // queued.
        if (trackThread == null) {
            trackThread = new TrackThread();
            trackThread.start();
        }
    }

    private void stopTrackThread() {
        if (trackThread != null) {
            // The worker leaves its loop when wait() throws InterruptedException; clearing the
            // field makes dispatchEvent drop new events at once.
            trackThread.interrupt();
            trackThread = null;
        }
    }

    private void postStart() {
        // startTracking runs through BackgroundExecutor rather than on the calling thread.
        BackgroundExecutor.execute(startTask);
    }

    private void postStop() {
        BackgroundExecutor.execute(stopTask);
    }

    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startTracking();
        }
    };

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopTracking();
        }
    };

    public synchronized void start() {
        // Order matters: callbacks and the worker exist before startTracking can set tracking, so
        // early events find a thread.
        if (started == false) {
            started = true;
            registerReceivers();
            startTrackThread();
            postStart();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "onReceive: action: " + action);
        }
        // For package broadcasts, the data URI's scheme-specific part is the package name; a
        // missing URI gives a null name, which processEvent ignores for additions.
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri uri = intent.getData();
            String pkgName = (uri != null) ? uri.getSchemeSpecificPart() : null;
            this.onPackageAdded(pkgName);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri uri = intent.getData();
            String pkgName = (uri != null) ? uri.getSchemeSpecificPart() : null;
            this.onPackageRemoved(pkgName);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // After a boot, tracking starts only when PackageUtils.isEnabled allows it.
            if (PackageUtils.isEnabled(appContext)) {
                postStart();
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            // Asks for a full flush so usage is written before shutdown, if tracking is on.
            requestFlush(true);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Each connectivity change re-evaluates isEnabled and starts or stops tracking to
            // match.
            if (PackageUtils.isEnabled(appContext)) {
                postStart();
            } else {
                postStop();
            }
        }
    }

    public void addListener(UsageListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean dispatchIfTracking(UsageEvent event) {
        boolean res = false;
        // Events are accepted only while tracking is on and a worker exists.
        if (tracking && trackThread != null) {
            res = dispatchEvent(event);
        }
        return res;
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo tai) {
        // Always returns false; a null info or empty package name returns at once.
        boolean result = false;
        if (tai == null || TextUtils.isEmpty(tai.packageName))
            return result;
        int uid = PackageUtils.getUid(appContext, tai.packageName);
        // Only positive uids are accepted, so a package whose uid cannot be resolved leaves the
        // state unchanged.
        if (uid > 0) {
            foregroundUid = uid;
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, " before oldPackage:" + packageState.oldPackage + "newPackage:" + packageState.newPackage);
            }
            // The new package becomes the old one under the instance monitor, which start() and
            // stop() also use.
            synchronized (this) {
                packageState.oldUid = packageState.newUid;
                packageState.oldPackage = packageState.newPackage;
                packageState.newUid = uid;
                packageState.newPackage = tai.packageName;
            }
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, " after oldPackage:" + packageState.oldPackage + "newPackage:" + packageState.newPackage);
            }
            // A non-forced flush is requested only if the old or new uid has cached entries.
            if (entriesByUid.get(packageState.oldUid) != null || entriesByUid.get(packageState.newUid) != null) {
                requestFlush(false);
            }
        }
        return result;
    }

    public boolean requestFlush(boolean flushAll) {
        // With flushAll false, processEvent still samples usage but writes only when a removal or
        // shouldFlush calls for it.
        return dispatchIfTracking(new UsageEvent(packageState, flushAll));
    }

    public synchronized void stop() {
        // Does nothing unless start() ran; tracking is stopped on the executor after the worker is
        // gone.
        if (started == true) {
            started = false;
            unregisterReceivers();
            stopTrackThread();
            postStop();
        }
    }

    /*
     * Processes a usage event from onReceive or the periodic task: tracks the
     * usage of all cached entries and stores it in the db when a flush is due.
     */
    public void processEvent(UsageEvent event) {
        // Order matters: an added package enters the cache before sampling, so it is included in
        // this pass, and a removed package leaves only after its last usage is flushed.
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "process : " + event);
        }
        // Add the package to the list maintained
        if (event.getAddedPackage() != null) {
            addToCache(event.getAddedPackage());
        }
        if (event.isTracking()) {
            long start = System.currentTimeMillis();
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, "begin trackDataUsage");
            }
            trackUsage(event);
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                long end = System.currentTimeMillis();
                LogFacade.debug(LOG_TAG, "end trackDataUsage, time spend " + (end - start) + " ms");
            }
            // total and base keep the objects from before the flush, because flushToDatabase puts
            // new objects into the pair rather than changing these.
            final UsagePair atot = entriesByUid.get(-1).get(0);
            final UsageSnapshot total = atot.latest;
            final UsageSnapshot base = atot.baseline;

            // Every row of this flush is stored under the day of the event's wall time.
            String day = DateUtils.format("yyyy-MM-dd", new Date(event.getWallTime())).toString();
            boolean doFlush = false;
            // A flush is forced by flushAll or a removal; otherwise it waits for five minutes or 2
            // MB on the total entry.
            if (event.isFlushAll() || event.getRemovedPackage() != null
                    || shouldFlush(total, base)) {
                doFlush = true;
            }

            // Flush if needed.
            if (doFlush) {
                SQLiteDatabase database = this.database.getWritableDb();
                // All rows commit together; an exception skips setTransactionSuccessful, so
                // endTransaction rolls them back and listeners are not notified.
                database.beginTransaction();
                try {
                    flushToDatabase(database, day);
                    database.setTransactionSuccessful();
                    // Example: base total rx+tx 10000 and latest 13500 report 3500 bytes for this
                    // flush.
                    long bytes = (total.getRxBytes() + total.getTxBytes())
                            - (base.getRxBytes() + base.getTxBytes());
                    notifyListeners(day, bytes);
                } catch (Exception e) {
                    LogFacade.warn(LOG_TAG, "process event error: " + e, e);
                } finally {
                    database.endTransaction();
                }
            }
        }
               
        if (event.getRemovedPackage() != null) {
            // The entry is removed only after the flush above has written its final usage.
            removeFromCache2(event.getRemovedPackage());
        }
        
    }

    public void removeListener(UsageListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void release() {
        // Unregisters, stops the worker and tracking, deletes cached and stored usage, and clears
        // initialized.
        unregisterReceivers();
        stopTrackThread();
        postStop();
        clearCache();
        initialized = false;
    }

    public boolean isTracking() {
        // Reflects the flag set by startTracking and cleared by stopTracking.
        return tracking;
    }

    /**
     * 
     * Stores a pair of usage objects, the older one representing a base value,
     * and newer one the n-th value representing the latest usage data seen
     * 
     */
    private static class UsagePair {
        /**
         * baseline holds the values at the last flush and latest the running values; both fields
         * are replaced on each flush.
         */
        UsagePair(UsageSnapshot prev, UsageSnapshot curr) {
            baseline = prev;
            latest = curr;
        }

        UsageSnapshot baseline;
        UsageSnapshot latest;

        public String toString() {
            return "[" + baseline.toString() + "," + latest.toString() + "]\n";
        }
    }

    /**
     * A util class for event processing thread.
     * 
     */
    private class TrackThread extends Thread {

        /**
         * FIFO queue of events, guarded by queueLock.
         */
        private List<UsageEvent> pendingEvents = new LinkedList<UsageEvent>();

        private Object queueLock = new Object();

        public TrackThread() {
            super("TrackThread");
        }

        public void enqueue(UsageEvent pendingEvent) {
            // Null events are ignored; notifyAll wakes the worker if it is waiting on an empty
            // queue.
            if (pendingEvent != null) {
                synchronized (queueLock) {
                    pendingEvents.add(pendingEvent);
                    queueLock.notifyAll();
                }
            }
        }

        @Override
        public void run() {
            // The catch sits outside the loop, so any exception, including InterruptedException
            // from wait, ends the thread.
            try {
                while (true) {
                    UsageEvent pendingEvent = null;
                    synchronized (queueLock) {
                        if (pendingEvents.size() > 0) {
                            pendingEvent = pendingEvents.remove(0);
                        } else {
                            // After waking, the loop goes round again to check the queue rather
                            // than assuming an event arrived.
                            queueLock.wait();
                        }
                    }
                    if (pendingEvent != null) {
                        // Runs outside queueLock so enqueue is not blocked while an event is
                        // processed.
                        processEvent(pendingEvent);
                    }
                }
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, Log.WARN)) {
                    LogFacade.warn(LOG_TAG, "Track thread exception: " + e);
                }
            }
        }
    }
    
}
