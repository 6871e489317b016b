/*
 * Forwards reports to the sink registered with the service manager under the name mfe.reporting.
 * It caches that sink in a static field shared by all instances. When no sink is found, report
 * drops the report with a warning and isAvailable returns false.
 */
package com.zenrivio.report;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

/**
 * The report manager delegate.
 */
public final class ReportManagerDelegate
        implements ReportSink {

    private static volatile ReportSink sharedReporter;
    /**
     * This initializer reads the static cache before the constructor body runs, so a sink found by
     * an earlier instance is reused without a new lookup.
     */
    private ReportSink delegate = sharedReporter;

    public ReportManagerDelegate(Context context) {
        if (delegate == null) {
            ServiceManager sm = ServiceManager.getInstance(context);
            // The name must match ReportManagerImpl.getName2().
            delegate = (ReportSink) sm.findService("mfe.reporting");
            if (delegate != null) {
                // Only a found sink is cached; after a failed lookup, the next instance tries the
                // lookup again.
                sharedReporter = delegate;
            } else {
                LogFacade.warn("ReportManagerDelegate", "Implementation not found.");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportSink#report(com.zenrivio.report.Report)
     */
    @Override
    public void report(Report report) {
        if (delegate != null) {
            delegate.report(report);
        } else if (LogFacade.isLoggable("ReportManagerDelegate", 5)) {
            LogFacade.warn("ReportManagerDelegate", "report() dropped " + report);
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportSink#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        boolean result = false;
        if (delegate != null) {
            result = delegate.isAvailable();
        } else {
            LogFacade.warn("ReportManagerDelegate", "isAvailable() returing false.");
        }
        return result;
    }

}
