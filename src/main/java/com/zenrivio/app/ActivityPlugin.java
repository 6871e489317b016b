package com.zenrivio.app;

import android.app.Application;

/**
 * Per-activity plugin made by an {@link ActivityPluginFactory}; AppAgent passes it the lifecycle
 * callbacks of its activity.
 */
public interface ActivityPlugin extends Application.ActivityLifecycleCallbacks {
}
