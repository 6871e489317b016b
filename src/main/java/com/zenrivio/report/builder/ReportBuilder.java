package com.zenrivio.report.builder;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.StrictReport;

/**
 * Aplication report builder.
 */
public abstract class ReportBuilder {

    /**
     * Set by a subclass. While it is null, createReport() falls back to StrictReport.
     */
    protected static volatile ReportBuilder instance = null;

    /**
     * Creates a new report.
     * <p>
     * The method never returns null.
     *
     * @param category report category.
     * @return a new report.
     */
    public static final Report createReport(String category) {
        // Read once into a local, so the null check and the call use the same builder even if the
        // volatile field changes.
        ReportBuilder builder = instance;
        Report report = builder != null ? builder.newReport(category) : null;
        // A builder that returns null also falls back, which keeps the never-null promise.
        return report != null ? report : new StrictReport(category);
    }

    /**
     * Report application info.
     * <p>
     * It does nothing if the reporter isn't {@link ReportSink#isAvailable() available}.
     *
     * @param context application context.
     */
    public static final void reportApp(Context context) {
        // Each call creates a new delegate, and the service lookup repeats only until a shared
        // reporter has been found.
        ReportSink reporter = new ReportManagerDelegate(context);
        // Checked first so no report is built when nothing would take it.
        if (reporter.isAvailable()) {
            reporter.report(createReport("app"));
        }
    }

    /**
     * Report screen information.
     * <p>
     * It does nothing if the reporter isn't {@link ReportSink#isAvailable() available}.
     *
     * @param context application context
     * @param screenName title of screen to be reported.
     */
    public static final void reportScreen(Context context, String screenName, String feature,
            String trigger, Boolean userInitiated, Boolean userFinished) {
        ReportSink reporter = new ReportManagerDelegate(context);
        if (reporter.isAvailable()) {
            Report report = createReport("screen");
            report.put("screen", screenName);
            // Screen and feature are always put. Optional fields are added only when non-null.
            report.put("feature", feature);
            if(null != trigger) {
                report.put("trigger", trigger);
            }
            if (null != userInitiated) {
                // Boolean values are stored as the strings "true" or "false".
                report.put("userInitiated", userInitiated.toString());
            }
            if(null != userFinished) {
                report.put("userFinished", userFinished.toString());
            }
            // Guarded so the message string is built only when debug logging is on.
            if(LogFacade.isLoggable("ReportBuilder", 3)) {
                LogFacade.debug("ReportBuilder", "Report screen: " + report.get("screen"));
            }
            reporter.report(report);
        }
    }

    /**
     * Reports campaign attribution. It does nothing if the reporter isn't available.
     */
    public static final void reportCampaign(Context context, String campaignName, String source, String medium) {
        ReportSink reporter = new ReportManagerDelegate(context);
        if (reporter.isAvailable()) {
            Report report = createReport("campaign");
            report.put("campaign", campaignName);
            // The campaign name is sent under both "campaign" and "name".
            report.put("name", campaignName);
            report.put("source", source);
            report.put("medium", medium);


            reporter.report(report);

            LogFacade.debug("REPORT", "reportCampaign");
        }
    }


    /**
     * Creates a specific report instance.
     *
     * @param category report category.
     * @return a new report.
     */
    protected abstract Report newReport(String category);
}
