/*
 * Tracks whether the foreground activity is a home-screen activity and notifies observers when
 * that changes. start checks the current top app once and then registers for top-app changes. Each
 * change compares the top activity against all activities that answer the home intent, and stop
 * unregisters. The result is held in an atomic flag that isHome reads.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomeScreenDecider extends Observable implements TopAppMonitor.TopAppCallback {

    private Context context;
    private TopAppMonitor monitor;
    /**
     * Volatile, so the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile HomeScreenDecider instance = null;
    private boolean started = false;
    private static final String TAG = "HomeScreenDecider";
    private Object lock = new Object();
    /**
     * Last decided home state, false until a decision is made.
     */
    private AtomicBoolean homeState = new AtomicBoolean(false);
    /**
     * Entries appended to every home-activity list; the array is empty, so none are added.
     */
    private final String[] extraHomeActivities = new String[] {
    };

    private HomeScreenDecider(Context context) {
        this.context = context.getApplicationContext();
        monitor = TopAppMonitor.getInstance(this.context);
    }

    public static HomeScreenDecider getInstance(Context context) {

        // Double check locking pattern
        if (instance == null) { // Check for the first time

            synchronized (HomeScreenDecider.class) { // Check for the second time.
                // if there is no instance available... create new one
                if (instance == null) {
                    instance = new HomeScreenDecider(context);
                }
            }
        }

        return instance;
    }

    /**
     * compareAndSet(!state, state) succeeds only when the flag flips. Starting from false,
     * setHome(true) notifies; a second setHome(true) finds true and does nothing.
     */
    private void setHome(boolean state) {
        if (homeState.compareAndSet(!state, state)) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * The top activity is looked up through TopAppUtils with a key built from the package name. A
     * null or empty home list leaves the state unchanged.
     */
    private void updateHomeStatus(TopAppMonitor.TopAppInfo app) {

        List<String> activities = getHomeActivities();

        if (activities == null || activities.size() == 0) {
            return;
        }

        String activity = TopAppUtils.getTopActivity(context,
                app, app.packageName + ".topActivity");
        boolean isHome = activities.contains(activity);
        setHome(isHome);

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "updateHomeStatus isHome = " + isHome);
        }
    }

    /**
     * Same decision as updateHomeStatus, but for the monitor's current top app; it is skipped when
     * no top app is known.
     */
    private void initHomeStatus() {

        TopAppMonitor.TopAppInfo topApp = TopAppMonitor.getInstance(context).getTopAppInfo();

        if (topApp == null || topApp.packageName == null) {
            return;
        }

        List<String> activities = getHomeActivities();

        if (activities == null || activities.size() == 0) {
            return;
        }

        String activity = TopAppUtils.getTopActivity(context,
                topApp, topApp.packageName + ".topActivity");
        boolean isHome = activities.contains(activity);
        setHome(isHome);

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "initHomeStatus isHome = " + isHome);
        }
    }

    /**
     * Collects activities answering ACTION_MAIN with CATEGORY_HOME among default-category matches.
     * For an alias, both the alias and its target are added so either reported name matches.
     * Returns null when there is no PackageManager or no query result.
     */
    private List<String> getHomeActivities() {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        List<String> activities = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> apps = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (apps == null) {
            return null;
        }

        for (ResolveInfo app : apps) {
            if (app != null && app.activityInfo != null) {
                // for an activity alias, also add its target activity
                if (app.activityInfo.targetActivity == null) {
                    activities.add(app.activityInfo.name);
                } else {
                    activities.add(app.activityInfo.name);
                    activities.add(app.activityInfo.targetActivity);
                }

            }
        }

        for (String activity : extraHomeActivities) {
            activities.add(activity);
        }

        return activities;
    }

    /**
     * Runs once until stop: the initial check comes before registering, and both happen under the
     * lock, so concurrent calls do not register twice.
     */
    public void start() {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "mStarted = " + started);
        }
        synchronized (lock) {

            if (!started) {
                initHomeStatus();
                monitor.requestTopApp(this, 101);
                started = true;
            }
        }
    }

    /**
     * Ignores null apps and any events that arrive while not started; every path returns false.
     */
    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo app) {
        if (app == null || app.packageName == null) {
            return false;
        }

        if (!started) {
            return false;
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "onTopAppChanged app = " + app.packageName);
        }
        updateHomeStatus(app);
        return false;
    }

    /**
     * Unregisters once; start can then run again and recheck the current app.
     */
    public void stop() {
        synchronized (lock) {
            if (started) {
                monitor.removeTopAppCallback(this);
                started = false;
            }
        }
    }

    public boolean isHome() {
        return homeState.get();
    }
}
