/*
 * Offers the user a share dialog once no risky apps remain, then records an analytics event for
 * it. maybeShowSharePrompt is the entry point. It queries the risky app count on the calling
 * thread. If the count is zero or less and ShareUtils reports the "ap_share" trigger, it posts
 * showSharePrompt to the UI thread. showSharePrompt opens the dialog and then calls
 * reportNotableRemoved.
 */
package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareUtils;

/**
 * Display share dialog when no notable app exist
 */
public class NotableAppSharePrompt {
    /**
     * Held for the object's lifetime and used for resource strings, product config, the dialog and
     * the report sink.
     */
    private Context appContext;

    public NotableAppSharePrompt(Context context) {
        appContext = context;
    }

    private void reportNotableRemoved(Context context) {
        com.zenrivio.report.ReportSink sink = new com.zenrivio.report.ReportManagerDelegate(context);

        // The event is built and sent only when the sink reports it is available; otherwise
        // nothing is recorded.
        if (sink.isAvailable()) {
            com.zenrivio.report.Report report = com.zenrivio.report.builder.ReportBuilder.createReport("event");
            report.put("event", "promotion_share_initiate");
            report.put("feature", "Promotion");
            report.put("trigger", "Notable App Removed");
            report.put("category", "Share");
            report.put("action", "Initiate Share");
            report.put("label", "In-App");
            sink.report(report);
            LogFacade.debug("REPORT", "reportEventNotableRemoved");
        }
    }

    private void showSharePrompt() {
        // The product name from ProductConfig fills the placeholder in both the tip and the body
        // strings; the final argument is a fixed identifier string passed through to ShareUtils.
        ShareUtils.showShareDialog(appContext, appContext.getString(ResourceIds.string.ap_share_dialog_title),
                appContext.getString(ResourceIds.string.ap_share_dialog_summary),
                appContext.getString(ResourceIds.string.ap_share_dialog_tip,
                        ProductConfig.getString(appContext, "product_name")),
                appContext.getString(ResourceIds.string.ap_share_dialog_content),
                appContext.getString(ResourceIds.string.ap_share_notable_apps_sl),
                appContext.getString(ResourceIds.string.ap_share_notable_apps_body,
                        ProductConfig.getString(appContext, "product_name")),
                "In-App-Share-Notable-App-Removed");

        // The event is reported after the dialog is requested, from the same UI-thread run.
        reportNotableRemoved(appContext);
    }

    /**
     * Show share dialog when no notable app exist
     */
    public void maybeShowSharePrompt() {
        int riskyCount = AppPrivacyManager.getInstance(appContext).queryRiskyAppCount();
        // Zero and negative counts both count as no risky apps.
        if (riskyCount <= 0) {
            if (ShareUtils.isTriggered(appContext, "ap_share")) {
                // Posting keeps the dialog on the UI thread even when this method is called from a
                // background thread.
                UIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSharePrompt();
                    }
                });
            }
        }
    }
}
