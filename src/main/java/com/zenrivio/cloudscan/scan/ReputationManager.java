package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for getting and storing application metadata.
 * 
 */
public class ReputationManager {
    /** Log tag */
    private static final String TAG = "AppReputationMgr";

    /** the context */
    private Context context;

    /** the reputation store */
    private ActionReportStore cache;

    /** lock guarding the loading and saving of entries */
    private final Object lock = new Object();

    /** observers */
    private ObserverRegistry observers;

    /** The instance of this class. */
    private static volatile ReputationManager instance;

    /**
     * To report the update of reputation.
     */
    public static interface ReputationObserver {
        /**
         * Notify observer when the entries is updated.
         * 
         * @param alist
         *            the updated entries with latest rules.
         */
        public void onEntriesUpdated(List<ScanCriteria> alist);

        /**
         * Notify observer when the packages is removed.
         * 
         * @param alist
         *            the removed packages' name.
         */
        public void onPackagesRemoved(List<String> alist);
    }

    /**
     * Notify the observers for event.
     *
     */
    private class ObserverRegistry {
        /**
         * Observers registered with flag 2. They are notified while the
         * reputation is enabled.
         */
        Set<ReputationObserver> reputationObservers = new LinkedHashSet<ReputationManager.ReputationObserver>();

        /**
         * Observers registered with flag 1. They are notified while the app
         * scan is enabled.
         */
        Set<ReputationObserver> appObservers = new LinkedHashSet<ReputationManager.ReputationObserver>();

        /**
         * Default.
         */
        public ObserverRegistry() {

        }

        /**
         * Register the observer for the given flag.
         * 
         * @param flag
         *            the flag.
         * @param observer
         *            the observer to register.
         */
        void addObserver(int flag, ReputationObserver observer) {
            // An observer registered with flag 3 goes into both sets. Bits other than 1 and 2 are
            // ignored here.
            synchronized (this) {
                if ((flag & 2) != 0) {
                    reputationObservers.add(observer);
                }

                if ((flag & 1) != 0) {
                    appObservers.add(observer);
                }
            }
        }

        /**
         * Clean the observer.
         * 
         * @param observer
         *            the observer to clean.
         */
        synchronized void removeObserver(ReputationObserver observer) {
            // Removes from both sets, so one call undoes any flag combination used when adding.
            reputationObservers.remove(observer);
            appObservers.remove(observer);
        }

        /**
         * Notify when the entries is updated.
         * 
         * @param entries
         *            the updated entries with latest rules.
         */
        void notifyEntries(List<ScanCriteria> entries) {
            Set<ReputationObserver> actualObservers;

            synchronized (this) {
                // With no observers at all, the switch is not consulted and no snapshot is built.
                if (reputationObservers.size() <= 0 && appObservers.size() <= 0) {
                    return;
                }

                // The snapshot is taken under the registry lock and callbacks run after it is
                // released. An observer may therefore add or remove observers from inside its
                // callback without a ConcurrentModificationException. The set also turns an
                // observer registered under both flags into one call, in registration order.
                actualObservers = new LinkedHashSet<ReputationManager.ReputationObserver>();
                CloudScanSwitch swicth = CloudScanSwitch.getInstance(context);

                // Each set is included only if its feature is enabled when the notification is
                // sent, not when the observer was registered.
                if (swicth.isReputationEnabled()) {
                    for (ReputationObserver observer : reputationObservers) {
                        actualObservers.add(observer);
                    }
                }

                if (swicth.isAppScanEnabled()) {
                    for (ReputationObserver observer : appObservers) {
                        actualObservers.add(observer);
                    }
                }
            }

            if (actualObservers != null && actualObservers.size() > 0) {
                for (ReputationObserver observer : actualObservers) {
                    // A failing observer is logged and the remaining observers are still notified.
                    try {
                        observer.onEntriesUpdated(entries);
                    } catch (Exception e) {
                        LogFacade.warn(TAG, "observer wrong!!!", e);
                    }
                }
            }
        }

        /**
         * Notify observer when the packages is removed.
         * 
         * @param pkgNames
         *            the removed packages' name.
         */
        void notifyRemoved(List<String> pkgNames) {
            Set<ReputationObserver> actualObservers = null;

            synchronized (this) {
                if (reputationObservers.size() <= 0 && appObservers.size() <= 0) {
                    return;
                }

                // The snapshot follows the same rules as in notifyEntries: taken under the lock,
                // filtered by the switch, and collapsing duplicates.
                actualObservers = new LinkedHashSet<ReputationManager.ReputationObserver>();
                CloudScanSwitch swicth = CloudScanSwitch.getInstance(context);

                if (swicth.isReputationEnabled()) {
                    for (ReputationObserver observer : reputationObservers) {
                        actualObservers.add(observer);
                    }
                }

                if (swicth.isAppScanEnabled()) {
                    for (ReputationObserver observer : appObservers) {
                        actualObservers.add(observer);
                    }
                }
            }

            if (actualObservers != null && actualObservers.size() > 0) {
                for (ReputationObserver observer : actualObservers) {
                    observer.onPackagesRemoved(pkgNames);
                }
            }
        }
    }

    /**
     * Hide the constructor.
     * 
     */
    private ReputationManager() {
    }

    /**
     * To return the instance of this class.
     * 
     * @param context
     *            the context.
     * @return the instance
     */
    public final static ReputationManager getInstance(Context context) {
        // Double-checked locking on the volatile field. Only the context of the first call is
        // used. init, including the synchronous purge, runs while the class lock is held.
        if (instance == null) {
            synchronized (ReputationManager.class) {
                if (instance == null) {
                    instance = new ReputationManager();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Load the application's information.
     * 
     * @param pkgNames
     *            the package names.
     */
    private List<ScanCriteria> loadEntries(Set<String> pkgNames) {
        // The lock is taken once per package, so other threads can save entries between two
        // packages of one call.
        List<ScanCriteria> results = new ArrayList<ScanCriteria>(pkgNames.size());

        for (String pkgName : pkgNames) {
            // get the cached record, or build a new one from the installed package.
            synchronized (lock) {
                ScanCriteria entry = cache.getEntry(pkgName, 15);

                // On a cache miss the entry is built from the installed package with no rules and
                // saved, so the next lookup hits the cache. Packages with no AppInfo are skipped,
                // so the result can be shorter than pkgNames.
                if (entry == null) {
                    AppInfo info = AppInfoGenerator.getInstance(context).getAppInfo2(pkgName);

                    if (info != null) {
                        ScanCriteria criteria = new ScanCriteria();
                        criteria.appInfo = info;
                        results.add(criteria);
                        cache.saveEntry(criteria);
                    }
                } else {
                    results.add(entry);
                }
            }
        }

        return results;
    }

    /**
     * To check if the scan is allowed.
     * 
     * @param entry
     * @param flag
     * @return true is allowed, false otherwise.
     */
    private boolean isScanAllowed(ScanCriteria entry, int flag) {
        boolean ret = false;

        CloudScanSwitch cloudSwitch = CloudScanSwitch.getInstance(context);
        if (cloudSwitch.isAnyEnabled()) {
            // Flag 3 allows the scan if either rule qualifies. A flag with bit 1 checks only the
            // cert rule, and any other flag checks only the hash rule. A rule qualifies when its
            // feature is enabled, its rating is non-zero and its locale differs from the current
            // one.
            if ((flag & 3) == 3) {
                ret = (cloudSwitch.isAppScanEnabled() && entry.certRule != null && entry.certRule
                        .isLocaleChanged(context))
                        || (cloudSwitch.isReputationEnabled() && entry.hashRule != null && entry.hashRule
                                .isLocaleChanged(context));
            } else if ((flag & 1) == 1) {
                ret = cloudSwitch.isAppScanEnabled() && entry.certRule != null
                        && entry.certRule.isLocaleChanged(context);
            } else {
                ret = cloudSwitch.isReputationEnabled() && entry.hashRule != null
                        && entry.hashRule.isLocaleChanged(context);
            }
        }
        return ret;
    }

    /**
     * Init this class.
     * 
     * @param context
     *            the application's context
     */
    private void init(Context context) {
        // Only the application context is kept, so the singleton never holds an Activity.
        this.context = context.getApplicationContext();
        this.cache = ActionReportStore.getInstance(context);
        observers = new ObserverRegistry();

        // Reputations of packages that are no longer installed are removed before getInstance
        // returns. A second pass then runs in the background.
        purgeUninstalled();
        startAsyncPurge();
    }

    /**
     * Check whether the package is installed.
     * 
     * @param pkgName
     *            the package name
     */
    private boolean isInstalled(String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean ret = true;

        // Only NameNotFoundException means "not installed". Any other package manager failure
        // counts as installed, so a transient error purges nothing.
        try {
            pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.verbose(TAG, "isAppExist false", e);
            ret = false;
        } catch (Exception e) {
            LogFacade.verbose(TAG, "Package manager wrong", e);
        }

        return ret;
    }

    /**
     * Re-reads the cache with all four bits under the lock, so two threads that both miss build
     * and save the entry only once. Returns null when the package is not cached and no AppInfo can
     * be built.
     */
    private ScanCriteria loadEntry(String pkgName) {
        ScanCriteria entry = null;

        synchronized (lock) {
            entry = cache.getEntry(pkgName, 15);
            if (entry == null) {
                AppInfo info = AppInfoGenerator.getInstance(context).getAppInfo2(pkgName);
                if (info != null) {
                    entry = new ScanCriteria();
                    entry.appInfo = info;
                    cache.saveEntry(entry);
                }
            }
        }

        return entry;
    }

    private void purgeUninstalled() {
        final List<PrivacyReputation> alist = getAllReputations(false);

        if (alist != null && alist.size() > 0) {
            List<String> removedList = new LinkedList<String>();

            for (PrivacyReputation data : alist) {
                String pkgName = data.pkgName;

                if (!isInstalled(pkgName)) {
                    removedList.add(pkgName);
                }
            }

            if (removedList.size() > 0) {
                cache.removeReputations(removedList);
            }
        }
    }

    /**
     * Start async task to prune non-installed applications from db.
     */
    private void startAsyncPurge() {

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                purgeUninstalledDeferred();
            }
        }, 1);

    }

    private void purgeUninstalledDeferred() {
        // This pass removes only uninstalled entries whose notable is 0.
        List<PrivacyReputation> alist = queryReputations(31, false);

        if (alist != null && alist.size() > 0) {
            List<String> removedList = new LinkedList<String>();

            for (PrivacyReputation data : alist) {
                // only prune non-notable items that are not installed

                if (data.notable == 0 && !isInstalled(data.pkgName)) {
                    removedList.add(data.pkgName);
                }
            }

            if (removedList.size() > 0) {
                cache.removeReputations(removedList);
            }
        }
    }

    /**
     * To return the reputation entry for the parameters.
     * 
     * @param pkgName
     *            the package name
     * @param flags
     *            the query flags, at least one of the lower four bits set.
     * @return the reputation with the load
     */
    public ScanCriteria getEntry(String pkgName, int flags) {
        // Flags with none of the lower four bits set are rejected; for example, 16 alone is
        // rejected.
        if (pkgName == null || pkgName.length() == 0 || (flags & 0xf) == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }
        ScanCriteria entry = cache.getEntry(pkgName, flags);

        // A cache miss falls back to a full load, so the entry may have just been built with no
        // rules.
        return entry == null ? loadEntry(pkgName) : entry;
    }

    /**
     * Return the reputation for the package name.
     * 
     * @param pkgName
     *            the package name which want to load the reputation.
     * @param includeRecords
     *            true, will load the reputation and descriptions together,
     *            false, will load reputation only.
     * @return the PrivacyReputation for the package, null if there is no
     *         reputation.
     */
    public PrivacyReputation getReputation(String pkgName, boolean includeRecords) {
        if (pkgName == null || pkgName.length() == 0) {
            throw new IllegalArgumentException("pkgName is null or length = 0!");
        }

        // includeRecords adds bit 8 to the base flag 2 (2 | 8 = 10).
        int flags = includeRecords ? 10 : 2;

        ScanCriteria entry = cache.getEntry(pkgName, flags);
        if (entry == null) {
            entry = loadEntry(pkgName);
        }

        // An entry without a hash rule yields an empty PrivacyReputation for the package. null is
        // returned only when no entry exists and none can be built.
        return entry != null ? (entry.hashRule == null ? new PrivacyReputation(pkgName) : entry.hashRule) : null;
    }

    public List<ScanCriteria> getAllEntries() {
        return cache.getAllEntries(15);
    }

    /**
     * Query the reputations with the flags.
     * 
     * @param flags
     *            the query flags, at least one of the lower five bits set.
     * @param includeRecords
     *            true, load the records also, false, load the reputation only.
     * @return the queried reputation list.
     */
    public List<PrivacyReputation> queryReputations(int flags, boolean includeRecords) {
        if ((flags & 0x1f) == 0) {
            throw new IllegalArgumentException("Invalid flag!");
        }

        return cache.queryReputations(flags, includeRecords);
    }

    /**
     * Return the descriptions for the package name.
     * 
     * @param pkgName
     *            the package name which want to get the descriptions.
     * 
     * @return the descripitons for the package, null if there is no
     *         descriptions.
     */
    public List<RiskyLibrary> getRecords(String pkgName) {
        if (pkgName == null || pkgName.length() == 0) {
            throw new IllegalArgumentException("pkgName is null or length = 0!");
        }

        return cache.getRecords(pkgName);
    }

    /**
     * To return the entries for the parameter.
     * 
     * @param pkgs
     *            the package name list which want to load.
     * @param flags
     *            the query flags, at least one of the lower four bits set.
     * @return the reputation with the load
     */
    public List<ScanCriteria> getEntries(List<String> pkgs, int flags) {
        if (pkgs == null || pkgs.size() == 0 || (flags & 0xf) == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }

        List<ScanCriteria> entries = cache.getEntries(pkgs, flags);

        // Fewer entries than requested names triggers loading the rest. Duplicate names count
        // toward pkgs.size() but collapse in the set.
        if (entries == null || entries.size() < pkgs.size()) {
            // load the remaining not cached.
            Set<String> pkgSets = new HashSet<String>(pkgs);

            if (entries != null && entries.size() > 0) {
                Iterator<String> pkgName = pkgSets.iterator();

                while (pkgName.hasNext()) {
                    String pkg = pkgName.next();

                    // remove the cached pkg.
                    for (ScanCriteria en : entries) {
                        // Cached entries are matched to requested names by appInfo.packageName.
                        if (pkg.equals(en.appInfo.packageName)) {
                            pkgName.remove();
                            break;
                        }
                    }
                }
            }
            List<ScanCriteria> results = loadEntries(pkgSets);

            if (entries == null) {
                entries = results;
            } else {
                // Loaded entries are appended in place to the list the cache returned, after the
                // cached ones, so the input order is not kept.
                for (ScanCriteria en : results) {
                    entries.add(en);
                }
            }
            return entries;
        }

        return entries;
    }

    /**
     * Return all packages with reputations.
     * 
     * @param includeRecords
     *            true, will load the reputation and descriptions together,
     *            false, will load reputation only.
     * @return the PrivacyReputation list.
     */
    public List<PrivacyReputation> getAllReputations(boolean includeRecords) {
        return cache.getAllReputations(includeRecords);
    }

    /**
     * Add the observer to receive the update for the reputation & application
     * manager.
     * 
     * @param flag
     *            1 for the app scan, 2 for the reputation, or both.
     * @param observer
     *            the observer will receive the data updated notification.
     */
    public void addObserver(int flag, ReputationObserver observer) {
        // The flag must contain bit 1 or bit 2; for example, 4 alone is rejected.
        if ((flag & 3) == 0 || observer == null) {
            throw new IllegalArgumentException("The observer is null or the flag is invliad!");
        }
        observers.addObserver(flag, observer);
    }

    void purgeOlderThan(long time) {
        cache.purgeOlderThan(time);
    }

    void updateEntry(ScanCriteria scanCriteria, boolean callObservers) {
        // Saved under the load lock. Observers are called only after the lock is released.
        synchronized (lock) {
            cache.saveEntry(scanCriteria);
        }

        if (callObservers) {
            List<ScanCriteria> list = new LinkedList<ScanCriteria>();
            list.add(scanCriteria);
            notifyObservers(list);
        }
    }

    /**
     * Remove the observer.
     * 
     * @param observer
     *            the observer to be cleaned.
     */
    public void removeObserver(ReputationObserver observer) {
        if (observer != null) {
            observers.removeObserver(observer);
        }
    }

    void updateInfo(String pkgName, AppInfo info) {
        synchronized (lock) {
            ScanCriteria criteria = cache.getEntry(pkgName, 15);

            // A missing entry, a missing AppInfo or a changed AppInfo replaces the whole entry
            // with fresh empty rules, dropping earlier results. An equal AppInfo leaves the cached
            // entry untouched.
            if (criteria == null || criteria.appInfo == null || !criteria.appInfo.equals(info)) {
                criteria = new ScanCriteria();
                criteria.hashRule = new PrivacyReputation(pkgName);
                criteria.certRule = new TrustReputation(pkgName);
                criteria.appInfo = info;
                cache.saveEntry(criteria);
            }
        }
    }

    /**
     * Unlike removePackage, this does not notify observers.
     */
    void removePackages(List<String> pkgList) {
        cache.removePackages(pkgList);
    }

    List<AppInfo> getInstalledInfos() {
        return cache.getInstalledInfos();
    }

    void removePackage(String pkgName) {
        cache.removePackage(pkgName);
        List<String> list = new ArrayList<String>(1);
        list.add(pkgName);
        observers.notifyRemoved(list);
    }

    public void scanPackage(String pkgName, int flag) {
        if ((flag & 3) == 0 || pkgName == null || pkgName.length() == 0) {
            throw new IllegalArgumentException();
        }
        // Only a cached entry is considered, so a package that is not cached is never scanned from
        // here.
        ScanCriteria entry = cache.getEntry(pkgName, 15);

        if (entry != null && isScanAllowed(entry, flag)) {
            CloudScanner scanner = CloudScanSwitch.getInstance(context).getScanner();

            if (scanner != null) {
                // Scanner exceptions are swallowed and logged only at debug level.
                try {
                    scanner.scanPackage(pkgName, null);
                } catch (Exception e) {
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "Can not scan when update locale because cloudScan is disabled!");
                    }
                }
            }
        }
    }

    void notifyObservers(List<ScanCriteria> entries) {
        observers.notifyEntries(entries);
    }

    public void resetCache() {
        cache.clearReputations();
        cache.clearAppInfos();
    }

    public void scanPackages(List<? extends BaseReputation> alist) {
        CloudScanSwitch cloudSwitch = CloudScanSwitch.getInstance(context);

        // A null list, or both features disabled, does nothing.
        if (cloudSwitch.isAnyEnabled() && alist != null) {
            final List<String> pkgs = new LinkedList<String>();

            for (BaseReputation rep : alist) {
                // A rule qualifies only if its locale changed and the feature for its type is
                // enabled. A package listed under both rule types is added twice.
                if (rep.isLocaleChanged(context)
                        && ((rep instanceof TrustReputation && cloudSwitch.isAppScanEnabled()) || (rep instanceof PrivacyReputation && cloudSwitch
                                .isReputationEnabled()))) {
                    pkgs.add(rep.pkgName);
                }
            }

            if (!pkgs.isEmpty()) {
                CloudScanner scanner = CloudScanSwitch.getInstance(context).getScanner();
                CloudScanner.ScanOptions2 options = new CloudScanner.ScanOptions2();
                options.enabled = false;
                if (scanner != null) {
                    try {
                        scanner.scanPackages(pkgs, options, null);
                    } catch (Exception e) {
                        if (LogFacade.isLoggable(TAG, 3)) {
                            LogFacade.debug(TAG, "Can not scan when update locale because cloudScan is disabled!");
                        }
                    }
                }
            }
        }
    }
}
