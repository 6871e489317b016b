/*
 * A report channel that turns reports into analytics tracker calls. start listens for changes to
 * the report.analytics storage and loads the configuration from the analytics.configuration asset.
 * It then maps each static TrackBuilder factory on Track and Track.Lifecycle to a handler keyed by
 * method name. A report is delivered only when its category matches a factory name. The channel is
 * available only while analytics_enabled is on and the base channel is started with the EULA
 * accepted.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.intelsecurity.analytics.api.Track;
import com.intelsecurity.analytics.configuration.json.JsonConfigurationManager;
import com.intelsecurity.analytics.framework.TrackBuilder;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Analytics implementation of {@link com.zenrivio.report.ReportChannel}.
 */
public class AnalyticsReportChannel
    extends AdaptableReportChannel
        implements Storage.Listener {

    /**
     * Volatile, so a value written by onChanged is seen by any thread calling isAvailable.
     */
    private volatile boolean enabled = AnalyticsDefaults.ENABLED;
    private final HashMap<String, ReportHandler> trackers
            = new HashMap<String, ReportHandler>();

    public AnalyticsReportChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#start()
     */
    @Override
    public void start() {
        StorageManagerDelegate sm = new StorageManagerDelegate(appContext);
        Storage storage = (Storage) sm.getItem("report.analytics");
        storage.addListener(this);
        enabled = storage.getBoolean("analytics_enabled", AnalyticsDefaults.ENABLED);




        // A missing or unreadable configuration asset is only logged; trackers are still
        // registered and the base start still runs.
        try {
            JsonConfigurationManager configurationManager =  new JsonConfigurationManager(new InputStreamReader(appContext.getAssets().open("analytics.configuration")));
            Track.initialize(appContext, configurationManager);
        } catch (IOException e) {
            LogFacade.info("AnalyticsReportChannel", "Analytics report exception:", e);
        }


        registerTrackers(Track.class);
        registerTrackers(Track.Lifecycle.class);
        // The base start runs last, so the channel becomes started only after the tracker map is
        // filled.
        super.start();
    }

    /* (non-Javadoc)
     * @see com.intel.android.storage.Storage.Listener#onChanged(com.intel.android.storage.Storage, java.lang.String)
     */
    @Override
    public void onChanged(Storage storage, String key) {
        if ("analytics_enabled".equals(key)) {
            this.enabled = storage.getBoolean("analytics_enabled", AnalyticsDefaults.ENABLED);
        }
    }

    /**
     * Registers a report handler for each static tracker factory method of the class.
     */
    protected final void registerTrackers(Class<?> trackClass) {
        for (Method method : trackClass.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && TrackBuilder.class
                        .isAssignableFrom(method.getReturnType())) {
                // Entries are keyed by method name, so Track.Lifecycle, registered after Track,
                // replaces any Track factory that has the same name.
                trackers.put(method.getName(), new TrackerReportHandler(method));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        return enabled && super.isAvailable();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.AdaptableReportChannel#deliver(com.zenrivio.report.Report)
     */
    @Override
    protected void deliver(Report report) {
        // A category with no matching factory is dropped without any log.
        ReportHandler handler = trackers.get(report.getCategory());
        if (handler != null) {
            handler.onReport(report);
        }
    }
}
