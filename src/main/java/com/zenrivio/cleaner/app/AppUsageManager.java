/*
 * Records when apps come to the foreground or are installed and reports package changes to
 * registered AppUsageListeners. Top-app observation starts when the manager is enabled and the
 * screen is on, and each top-app change writes the current time to AppUsageDatabase. A package
 * added/removed receiver is registered at construction. enqueueAddition and enqueueRemoval push
 * events onto a queue that a worker thread drains by calling the add or remove handlers, which
 * update the database and notify listeners. getInstalledAppUsage2 merges stored launch times with
 * PackageManager data, including a package size fetched through a hidden call it blocks on.
 */
package com.zenrivio.cleaner.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.monitor.TopAppMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppUsageManager implements ScreenStateMonitor.ScreenStateListener, TopAppMonitor.TopAppCallback
{
    private static final String TAG = "AppManager";

    private AppUsageDatabase usageDatabase = null;
    private List<AppUsageListener> listeners = null;

    private Context appContext = null;

    private TopAppMonitor topAppObserver;
    /**
     * Written by the size observer callback and read by queryPackageSize after statsPending
     * clears.
     */
    private PackageStats packageStats = null;
    /**
     * Separate from this, which queryPackageSize holds during the whole wait. The observer thread
     * signals through this monitor, so it never needs this.
     */
    private Object statsLock = new Object();
    /**
     * Set true before each size request and cleared by the observer callback.
     */
    private boolean statsPending = false;

    private boolean enabled = false;

    private Object observerLock = new Object(); // guards starting the queue processing thread
    boolean forceRefresh = false;
    /**
     * True while a drain thread runs, so no second thread is started.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * Whether top-app updates are currently requested from TopAppMonitor.
     */
    private boolean topAppObserving = false;

    /**
     * Lock-free queue shared by the enqueuing threads and the drain thread.
     */
    private final ConcurrentLinkedQueue<PendingUsage> pendingQueue = new ConcurrentLinkedQueue<>();

    /**
     * One queued package event: the name and whether it was enqueued as a removal.
     */
    private class PendingUsage {
        boolean isRemoval;
        String packageName;
    }

    private AppUsageReceiver usageReceiver;

    public AppUsageManager(Context context)
    {
        usageDatabase = new AppUsageDatabase(context);
        listeners = new ArrayList<>();

        topAppObserver = TopAppMonitor.getInstance(context);
        appContext = context.getApplicationContext();

        usageReceiver = new AppUsageReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");

        appContext.registerReceiver(usageReceiver, filter);
    }

    /**
     * Holds this for the whole call, so only one size request at a time uses packageStats and
     * statsPending. It calls the hidden getPackageSizeInfo by reflection, then blocks in
     * awaitStatsCompletion until the observer fires. If the method is missing or the call throws,
     * the exception is logged and null is returned.
     */
    private PackageStats queryPackageSize(PackageManager pManager, String pkgName)
    {
        synchronized (this)
        {
            if (LogFacade.isLoggable(TAG, Log.DEBUG))
            {
                LogFacade.debug(TAG, "getAppSize in the pkg is " + pkgName);
            }

            packageStats = null;
            statsPending = true;

            try
            {
                Method method = pManager.getClass().getMethod("getPackageSizeInfo",
                        String.class, IPackageStatsObserver.class);

                method.invoke(pManager, pkgName, new IPackageStatsObserver.Stub()
                {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                    {
                        // A missing result, or one for another package, is replaced by an empty
                        // PackageStats for the requested name.
                        if (null != pStats && TextUtils.equals(pkgName, pStats.packageName))
                        {
                            packageStats = new PackageStats(pStats);
                        }
                        else
                        {
                            packageStats = new PackageStats(pkgName);
                        }

                        // packageStats is assigned first, so the waiting thread, which re-acquires
                        // statsLock, sees the new value.
                        notifyStatsCompleted();

                        if(LogFacade.isLoggable(TAG, Log.DEBUG))
                        {
                            LogFacade.debug(TAG, "getcompleted! the pkg is " + pkgName + ", the size info is " + packageStats + "succeeded  is " + succeeded);

                        }
                    }
                });

                awaitStatsCompletion();
            }
            catch (NoSuchMethodException e)
            {
                LogFacade.verbose(TAG, "", e);
            }
            catch (IllegalAccessException e)
            {
                LogFacade.verbose(TAG, "", e);
            }
            catch (IllegalArgumentException e)
            {
                LogFacade.verbose(TAG, "", e);
            }
            catch (InvocationTargetException e)
            {
                LogFacade.verbose(TAG, "", e.getTargetException());
            }

            if (LogFacade.isLoggable(TAG, Log.DEBUG))
            {
                LogFacade.debug(TAG, "getAppSize out the pkg is " + pkgName + ", the size info is " + packageStats);
            }

            return packageStats;
        }
    }

    /**
     * Fills packageInfo and package size. When firstInstallTime is later than the stored launch,
     * the stored row is deleted and lastLaunch becomes the install time: lastLaunch 0 with install
     * time 5000 gives 5000. If the package lookup throws, packageInfo is left unset and lastLaunch
     * is untouched.
     */
    private void completeUsageInfo(PackageManager pm, AppUsageRecord usage) {
        try
        {
            updatePackageInfo(usage, pm);
        }
        catch (Exception e)
        {
            LogFacade.verbose(TAG, "", e);
        }
        if (usage.packageInfo != null) {
            long installTime = usage.packageInfo.firstInstallTime;
            if (installTime > usage.lastLaunch) {
                usageDatabase.deleteRecord(usage.packageName);
                usage.lastLaunch = installTime;
                if (LogFacade.isLoggable(TAG, Log.DEBUG))
                {
                    LogFacade.debug(TAG, "Install time replaced. pkg: " + usage.packageName);
                }
            }
        }
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "completeUsageInfo pkg: " + usage.packageName + " time:" + String.valueOf(usage.lastLaunch));
        }
    }

    /**
     * The check and the set run together under observerLock, so concurrent enqueuers start at most
     * one thread. The thread drains the queue until it is empty and then clears the flag.
     */
    private void startQueueProcessing() {
        synchronized (observerLock) {
            if (scheduled.get()) {
                return;
            }

            scheduled.set(true);
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                while (pendingQueue.size() != 0) {
                    PendingUsage pu = pendingQueue.poll();
                    if (pu != null) {
                        if (pu.isRemoval) {
                            onPackageAdded(pu.packageName);
                        } else {
                            onPackageRemoved(pu.packageName);
                        }
                    }
                }

                scheduled.set(false);
            }
            
        };
        
        new Thread(runnable).start();
    }
    
    /**
     * The loop handles spurious wakeups. An interrupt is logged and the wait goes on.
     */
    private void awaitStatsCompletion()
    {
        synchronized(statsLock)
        {
            while (statsPending)
            {
                try
                {
                    statsLock.wait();
                }
                catch (InterruptedException e)
                {
                    LogFacade.verbose(TAG, "", e);
                }
            }
        }
    }

    private void notifyStatsCompleted()
    {
        synchronized (statsLock)
        {
            statsPending = false;
            statsLock.notifyAll();
        }
    }
    
    /**
     * packageNames must not be null, since size() is called on it. Stored records are completed
     * first. Then each name without a stored record gets a new record built from PackageManager;
     * for names [a,b,c] with rows for a and c, b is added. Each package costs one blocking size
     * request.
     */
    public List<AppUsageRecord> getInstalledAppUsage2(List<String> packageNames)
    {
        List<AppUsageRecord> usages = usageDatabase.getInstalledAppLaunchReports(packageNames);
        
        if (packageNames.size() > 0)
        {
            PackageManager pm = null;
            
            try
            {
                pm = appContext.getPackageManager();
            }
            catch (Exception e)
            {
                LogFacade.verbose(TAG, "", e);
            }
            
            if (LogFacade.isLoggable(TAG, Log.INFO) && pm == null)
            {
                LogFacade.debug(TAG, "getInstalledAppUsage(): pm is null");
            }
            
            if (pm != null) {
                completeUsageInfoList(pm, usages);

                // Packages without a stored record get one built from the package manager
                if (packageNames.size() != usages.size()){
                    for (String packageName : packageNames) {
                        boolean found = false;
                        if (usages.size() > 0) {
                            for (AppUsageRecord usage : usages) {
                                if (packageName.equals(usage.packageName)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            AppUsageRecord usage = new AppUsageRecord();
                            usage.packageName = packageName;
                            completeUsageInfo(pm, usage);
                            usages.add(usage);
                        }
                    }
                }
            }
        }
        
        return usages;
    }
    
    /**
     * Acts only once until disable. Top-app requests start right away only if the screen listener
     * reports the screen as showing; otherwise onScreenChanged starts them later.
     */
    public void enable()
    {
        LogFacade.debug(TAG, "Enabled.");

        synchronized (this) {
            if (!enabled) {
                boolean showing = ScreenStateMonitor.getInstance(appContext).addListener(this);
                if (showing && !topAppObserving) {
                    LogFacade.debug(TAG, "add top app observer");
                    topAppObserver.requestTopApp(this, 101);
                    topAppObserving = true;
                }

                enabled = true;
            }
        }
    }

    void completeUsageInfoList(PackageManager pm, List<AppUsageRecord> usages)
    {
        if (null != usages)
        {
            if (usages.size() > 0)
            {
                for (AppUsageRecord usage : usages)
                {
                    completeUsageInfo(pm, usage);
                }
            }
        }
    }
    
    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(AppUsageListener listener)
    {
        synchronized(listeners)
        {
            if (null != listener && !listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, before any
     * size request is made.
     */
    void updatePackageInfo(AppUsageRecord usage, PackageManager pm) throws PackageManager.NameNotFoundException {
        usage.packageInfo = pm.getPackageInfo(usage.packageName, 0);
        usage.packageStats = queryPackageSize(pm, usage.packageName);
    }
    
    /**
     * Deletes the stored row, then gives each listener a one-element list. Listeners run on a
     * copy, outside the lock, so a listener may add or remove listeners without deadlock or
     * concurrent modification.
     */
    public void onPackageRemoved(String pkgName) 
    {
        usageDatabase.deleteRecord(pkgName);
        List<AppUsageListener> listenersCopy = null;
        
        synchronized(listeners)
        {
            listenersCopy = new ArrayList<AppUsageListener>(listeners);
        }
        
        if (listenersCopy.size() > 0)
        {
            List<String> packageNames = new ArrayList<String>();
            
            packageNames.add(pkgName);
            
            for (AppUsageListener listener : listenersCopy)
            {
                listener.onPackagesRemoved(packageNames);
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo topAppInfo) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "Top app changed. pkg: " + topAppInfo.packageName);
        }

        if (topAppInfo.packageName != null)
        {
            AppUsageRecord usage = new AppUsageRecord();

            usage.packageName = topAppInfo.packageName;
            usage.lastLaunch = System.currentTimeMillis();

            usageDatabase.addLaunchRecord(usage);

            if (LogFacade.isLoggable(TAG, Log.DEBUG))
            {
                LogFacade.debug(TAG, "Top app changed time: " + String.valueOf(usage.lastLaunch));
            }
        }

        return false;
    }

    /**
     * Does anything only while enabled, mirroring enable.
     */
    public void disable()
    {
        LogFacade.debug(TAG, "disabled.");

        synchronized (this) {
            if (enabled) {
                ScreenStateMonitor.getInstance(appContext).removeListener(this);
                topAppObserver.addTopAppCallback(this);
                enabled = false;
            }
        }
    }

    public void removeListener(AppUsageListener listener)
    {
        synchronized(listeners)
        {
            if (null != listener)
            {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Stores the current time as the launch. A completed record, with its blocking size request,
     * is built only when PackageManager is available and there is at least one listener.
     */
    public void onPackageAdded(String pkgName)
    {
        AppUsageRecord usage = new AppUsageRecord();
        
        usage.packageName = pkgName;
        usage.lastLaunch = System.currentTimeMillis();
        usageDatabase.addLaunchRecord(usage);
        
        List<AppUsageListener> listenersCopy = null;
        
        synchronized(listeners)
        {
            listenersCopy = new ArrayList<AppUsageListener>(listeners);
        }
        
        PackageManager pm = null;
        
        try
        {
            pm = appContext.getPackageManager();
        }
        catch (Exception e)
        {
            LogFacade.verbose(TAG, "", e);
        }
        
        if (pm != null && listenersCopy.size() > 0)
        {
            List<AppUsageRecord> usageList = new ArrayList<AppUsageRecord>();
            
            usageList.add(usage);
            completeUsageInfoList(pm, usageList);

            for (AppUsageListener listener : listenersCopy)
            {
                listener.onUsageAdded(usageList);
            }
        }
    }

    @Override
    public void onScreenChanged(boolean on) {
        // Starts top-app requests when the screen turns on and none are active. The else branch
        // runs whenever requests are already active.
        if (!topAppObserving && on) {
            LogFacade.debug(TAG, "add top app observer");
            topAppObserver.requestTopApp(this, 101);
            topAppObserving = true;
        } else if (topAppObserving) {
            LogFacade.debug(TAG, "remove top app observer");
            topAppObserver.addTopAppCallback(this);
            topAppObserving = false;
        }
    }

    /**
     * The event is queued before the drain is started, so a thread that is already running may
     * pick it up.
     */
    void enqueueRemoval(String pkgName) {
        PendingUsage pu = new PendingUsage();
        pu.isRemoval = true;
        pu.packageName = pkgName;
        pendingQueue.add(pu);
        startQueueProcessing();
    }

    void enqueueAddition(String pkgName) {
        PendingUsage pu = new PendingUsage();
        pu.isRemoval = false;
        pu.packageName = pkgName;
        pendingQueue.add(pu);
        startQueueProcessing();
    }
}
