/*
 * Builds the "inst" instrumentation report: a fixed app id, the engagement count and last
 * engagement time from StateManager, and the engine content version, all as strings.
 */
package com.quavevex.suite;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.mcs.engine.EngineUpdater;
import com.zenrivio.report.Report;
import com.zenrivio.report.StrictReport;
import com.zenrivio.report.cdw.ReportProvider;
import com.zenrivio.wsstorage.StateManager;

public class MMSInstrumentationReportProvider implements ReportProvider {
    private final Context appContext;

    public MMSInstrumentationReportProvider(Context context, AttributeSet attrs) {
        // The attribute set is not used; only the application context is kept, not the passed
        // context itself.
        appContext = context.getApplicationContext();
    }

    @Override
    public Report createReport() {
        Report result = new StrictReport("inst");
        result.putField("appid", "MMS");
        StateManager state = StateManager.getInstance(appContext);
        long totalCount = state.getEngagementCount();
        long lastDate = state.getEngagementTime();
        result.putField("total_engaged_count", Long.toString(totalCount));
        // A time of zero or below leaves the field out, while the count is always written even
        // when it is zero.
        if (lastDate > 0)
            result.putField("last_engaged_date", Long.toString(lastDate));
        result.putField("content_version", EngineUpdater.getInstance().getVersion());
        return result;
    }
}
