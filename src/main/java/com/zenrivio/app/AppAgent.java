/*
 * Keeps one list of plugins for each live activity. When an activity is created, each registered
 * factory may contribute a plugin, and every later lifecycle callback of that activity goes to
 * those plugins in factory order. Callbacks arrive only when the service context is the
 * Application, since that is where initialize3 registers this object. Factories come in from
 * inflation through addChild. The activity-to-plugins map is guarded by this object's lock, while
 * plugin calls run outside it.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.util.SnapshotList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service "mfe.activity_plugin" (alias "activity-plugin"): holds the inflated
 * {@link ActivityPluginFactory} items, makes their plugins for every activity created and passes
 * each plugin the lifecycle callbacks of its activity until the activity is destroyed.
 */
public class AppAgent extends BaseService implements Inflater.Callback<Object>, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppAgent";

    /**
     * SnapshotList ignores a factory added twice. It also lets creation iterate a fixed copy while
     * factories are still being added.
     */
    private final SnapshotList<ActivityPluginFactory> factories = new SnapshotList<ActivityPluginFactory>();
    /**
     * An entry exists from onActivityCreated until onActivityDestroyed removes it.
     */
    private final Map<Activity, List<ActivityPlugin>> plugins = new HashMap<Activity, List<ActivityPlugin>>();

    public AppAgent(Context context) {
        this(context, null);
    }

    public AppAgent(Context context, AttributeSet attrs) {
        super(context);
    }

    @Override
    public void initialize3() {
        Context context = getContext();
        // With any other context no lifecycle callbacks are registered, so no plugins are ever
        // made.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        super.initialize3();
    }

    @Override
    public String getName2() {
        return "mfe.activity_plugin";
    }

    @Override
    public void addChild(Object child) {
        // Any other child is dropped, with a warning when that log level is enabled.
        if (child instanceof ActivityPluginFactory) {
            factories.add((ActivityPluginFactory) child);
        } else if (LogFacade.isLoggable(TAG, 5)) {
            LogFacade.warn(TAG, "addChild() doesn't support " + child.getClass());
        }
    }

    @Override
    public void onInflateFinished() {
    }

    private synchronized List<ActivityPlugin> pluginsOf(Activity activity) {
        List<ActivityPlugin> list = plugins.get(activity);
        // An activity with no entry gets an empty list, so its callbacks reach no plugin.
        return list != null ? list : Collections.<ActivityPlugin>emptyList();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        List<ActivityPlugin> list = new ArrayList<ActivityPlugin>();
        for (ActivityPluginFactory factory : factories.getSnapshot()) {
            // Factories run outside the lock. A factory that returns null adds nothing for this
            // activity.
            ActivityPlugin plugin = factory.createPlugin(activity);
            if (plugin != null) {
                list.add(plugin);
            }
        }
        synchronized (this) {
            // An entry is stored even when its list is empty. A second create for the same
            // activity replaces the earlier list.
            plugins.put(activity, list);
        }
        for (ActivityPlugin plugin : list) {
            plugin.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            plugin.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            plugin.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            plugin.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            plugin.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityPlugin plugin : pluginsOf(activity)) {
            plugin.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        List<ActivityPlugin> list;
        synchronized (this) {
            // The entry is removed first, so any callback after this finds the empty default list.
            list = plugins.remove(activity);
        }
        // The list is null when the activity was never recorded, for example one created before
        // registration.
        if (list != null) {
            for (ActivityPlugin plugin : list) {
                plugin.onActivityDestroyed(activity);
            }
        }
    }
}
