package com.zenrivio.app;

import android.app.Activity;

/**
 * Inflated under "activity-plugin" (service mfe.activity_plugin, AppAgent); makes a plugin for
 * each created activity, or null for none.
 */
public interface ActivityPluginFactory {
    ActivityPlugin createPlugin(Activity activity);
}
