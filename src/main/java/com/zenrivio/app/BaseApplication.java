package com.zenrivio.app;

import android.app.Application;
import android.content.res.Configuration;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.service.ServiceManager;
import com.intel.android.service.ServiceProvider;
import com.zenrivio.resources.R;

/**
 * Base of the application class: registers the framework's services (the subclass's provider and
 * R.xml.framework) and initializes them off the UI thread; callers that need them wait through
 * ServiceManager.waitInitialization(). onInitialize() runs once they are ready.
 */
public abstract class BaseApplication extends Application {

    protected abstract ServiceProvider createServiceProvider();

    protected void onInitialize() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ServiceManager.getInstance(BaseApplication.this).initialize2(createServiceProvider(), R.xml.framework);
                onInitialize();
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ServiceManager.getInstance(this).onLowMemory2();
    }

    /**
     * Applies the configuration a subclass passes on (MMSApplication passes the localized one).
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
    }
}
