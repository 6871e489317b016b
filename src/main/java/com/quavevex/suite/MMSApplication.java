/*
 * Application subclass that installs ComponentInjector as the service provider and sets up debug
 * logging before base startup. It routes every configuration change through StateManager
 * localization. After base initialization, the current configuration is pushed through the same
 * path on a background thread, so the localized settings apply without waiting for a real
 * configuration change.
 */
package com.quavevex.suite;

import android.content.res.Configuration;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.Logger;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceProvider;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.wsstorage.StateManager;

import org.apache.http.impl.client.DefaultHttpClient;

public class MMSApplication extends BaseApplication {
    @Override
    protected ServiceProvider createServiceProvider() {
        return new ComponentInjector(this);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // Runs off the calling thread, so localization of the startup configuration happens after
        // onInitialize returns.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onConfigurationChanged(getResources().getConfiguration());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        StateManager sm = StateManager.getInstance(this);
        // The base class only ever sees the configuration returned by StateManager, never the raw
        // one.
        newConfig = sm.localizeConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // The logger is built and installed before super.onCreate, so logging during base startup
        // already goes through it; its enabled state comes from the stored "debuglog_enabled"
        // flag, defaulting to off.
        Logger logger = new WebDebugSettings(this);
        logger.setEnabled(com.zenrivio.debug.DebugSettings.getBoolean(this, "debuglog_enabled", false));
        LogFacade.setLogger(logger);

        // Load these classes early.
        new DefaultHttpClient();
        // A missing class is silently ignored, so this preload can never stop startup.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {

        }
        super.onCreate();
    }
}
