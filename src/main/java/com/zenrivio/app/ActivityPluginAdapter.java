/*
 * Gives every ActivityPlugin callback an empty body, so a plugin subclass overrides only the
 * events it needs. AppAgent calls all seven callbacks for the activity the plugin was made for.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * {@link ActivityPlugin} with empty callbacks, to override as needed.
 */
public class ActivityPluginAdapter implements ActivityPlugin {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * This is the last callback a plugin gets. AppAgent has already dropped the plugin from its
     * map by then.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
