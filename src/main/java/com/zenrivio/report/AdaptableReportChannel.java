package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.property.UserProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A adaptable implementation of {@link ReportChannel}.
 */
public abstract class AdaptableReportChannel
        implements Inflater.Callback<Object>, ReportChannel {

    /**
     * Stays false until start() runs, so isAvailable() and report() turn away every report before
     * then.
     */
    private volatile boolean started = false;
    /**
     * Never reset once true. While false, checkEula() reads the user property again on each
     * availability check.
     */
    private volatile boolean eulaAccepted = false;
    /**
     * Keyed by adapter category, and a later adapter with the same category replaces the earlier
     * one. The "*" key holds the fallback adapter.
     */
    private final Map<String, ReportAdapter> adapters
            = new HashMap<String, ReportAdapter>();

    protected final Context appContext;

    public AdaptableReportChannel(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannel#start()
     */
    @Override
    public void start() {
        eulaAccepted = UserProperties.getBoolean(appContext, "user_accepted_eula");
        started = true;
        // Called even when the EULA has not been accepted yet. checkEula() calls it again once
        // acceptance is detected.
        onEulaAccepted();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannel#report(com.zenrivio.report.Report)
     */
    @Override
    public final void report(Report report) {
        if (!isAvailable()) {
            if (LogFacade.isLoggable("AdaptableReportChannel", 3)) {
                LogFacade.debug("AdaptableReportChannel", this.getClass().getCanonicalName()
                        + " is not available yet, aborted " + report);
            }
        } else if (adapters.isEmpty()) {
            // With no adapters registered, every report is delivered unchanged.
            deliver(report);
        } else {
            // With adapters registered, a report is dropped when its category has no adapter and
            // there is no "*" adapter, or when the adapter returns null.
            ReportAdapter adapter = findAdapter(report);
            if (adapter != null) {
                report = adapter.adapt(report);
                if (report != null) {
                    deliver(report);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.intel.android.inflate.Inflater.Callback#onInflateFinished()
     */
    @Override
    public void onInflateFinished() { }

    /* (non-Javadoc)
     * @see com.intel.android.inflate.Inflater.Callback#addChild(java.lang.Object)
     */
    @Override
    public void addChild(Object child) {
        if (child instanceof ReportAdapter) {
            adapters.put(((ReportAdapter) child).getCategory(), (ReportAdapter) child);
        } else if (LogFacade.isLoggable("AdaptableReportChannel", 5)) {
            LogFacade.warn("AdaptableReportChannel", "addItem() doens't support " + child.getClass());
        }
    }

    /**
     * Locates a {@link ReportAdapter} for the specified report. If there is
     * not found, globally registered {@link ReportAdapter} will be returned.
     * Returning <code>null</code> means aborting the report.
     *
     * @param report the report to be handled.
     * @return a {@link ReportAdapter} for the report.
     */
    protected final ReportAdapter findAdapter(Report report) {
        ReportAdapter adapter = adapters.get(report.getCategory());
        // An exact category match wins, then the "*" adapter, otherwise null.
        return adapter == null ? adapters.get("*") : adapter;
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannel#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // started is checked first, so before start() the user property is never read.
        return started && checkEula();
    }

    /**
     * Delivers the report via concrete channel.
     */
    protected abstract void deliver(Report report);

    /**
     * Check whether user has accepted EULA.
     *
     * @return <code>true</code> if user has accepted EULA.
     */
    protected final boolean checkEula() {
        if (!eulaAccepted) {
            // Read again on every call until it is true, so acceptance after start() is picked up
            // without a restart.
            eulaAccepted = UserProperties.getBoolean(appContext, "user_accepted_eula");
            if (eulaAccepted) {
                onEulaAccepted();
            }
        }
        return eulaAccepted;
    }

    /**
     * Called when the channel starts and when EULA acceptance is detected.
     */
    protected void onEulaAccepted() { }
}
