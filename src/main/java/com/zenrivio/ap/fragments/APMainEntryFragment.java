/*
 * Status card for the privacy feature that shows an HTML summary and a risk level built from
 * AppPrivacyManager state. Scan callbacks, the realtime scan listener, status changes, visibility
 * changes and onResume all call scheduleRefresh. scheduleRefresh reads the risky count and the
 * scanning flag on a background thread, then posts refreshRunnable to the UI thread, where
 * refreshFragment composes the text. Listeners are registered in onResume and removed in onPause.
 * A click sends an analytics event tagged with a colour for the current risk level.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.callback.AppPrivacyCallback;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanHelper;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;

import java.util.List;

/**
 * AppProtection status feature entry fragment
 */
public class APMainEntryFragment extends StatusFeatureFragment implements AppPrivacyManager.StatusListener {
    /**
     * Filled from getScanState in refreshFragment. A value of 0 shows the never-scanned line, and
     * 2 adds the review-count line.
     */
    private int scanInitState = 0;
    /**
     * Stays at -100 until scheduleRefresh first reads a real count. Any negative value takes the
     * out-of-range branch in refreshFragment and adds no review text.
     */
    private int riskyAppCount = -100;
    private boolean autoScanEnabled = false;
    /**
     * Set by scheduleRefresh from isAnyScanRunning. It selects the scanning line when the scan
     * state is not 0.
     */
    private boolean scanInProgress = false;
    /**
     * The same handler instances are passed to both register and unregister calls, so these fields
     * must not be replaced while the fragment is resumed.
     */
    private ScanEventHandler scanCallback = new ScanEventHandler();
    private ScanProgressHandler scanListener = new ScanProgressHandler();

    /**
     * Scan start and finish trigger a refresh; per-item events are ignored.
     */
    private class ScanEventHandler implements CloudScanHelper.ScanCallback {
        @Override
        public void onItemScanned(PrivacyReputation reputation, int current, int total) {
        }

        @Override
        public void onScanFinished(int code, CloudScanResult res) {
            scheduleRefresh();
        }

        @Override
        public void onStart() {
            scheduleRefresh();
        }
    }

    /**
     * Every progress update schedules a background read and a UI refresh; found items are ignored.
     */
    private class ScanProgressHandler implements CloudScanHelper.ScanListener {
        @Override
        public void onFinished() {
            scheduleRefresh();
        }

        @Override
        public void onItemFound(PrivacyReputation pr) {
        }

        @Override
        public void onProgress(int percent) {
            scheduleRefresh();
        }
    }

    /**
     * Refresh fragment on changed, Must run in main thread
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The single shared instance is posted each time a refresh is needed.
            refreshFragment();
        }
    };

    /**
     * Builds the summary in stages. It starts with a scan-state line, then may add a coloured
     * review-count line, and ends with either the auto-scan status line or a spacer. It also sets
     * the risk level. It uses riskyAppCount and scanInProgress as last stored by scheduleRefresh,
     * and reads the auto-scan flag and scan state fresh.
     */
    private void refreshFragment() {
        Activity activity = getActivity();
        String scanSummary = "";
        int scanState = ResourceIds.string.state_off;
        int scanColor = ResourceIds.color.text_reminder;
        String autoscanSummary = "";
        String reviewText = null;
        String scanColorText = null;

        if (null != activity) {
            // When the feature is disabled, the summary is cleared, but only if one is currently
            // set.
            if (isAppAvailable(activity)) {
                autoScanEnabled = AppPrivacyManager.getInstance(activity).isScanning();
                scanInitState = AppPrivacyManager.getInstance(activity).getScanState();

                LogFacade.debug("APMainEntryFragment", "refreshFragment() AppsToReview:" + riskyAppCount + " AutoScan:" + autoScanEnabled + " InitScan:"
                        + scanInitState + " Scanning:" + scanInProgress);

                // autoscan main entry display
                if (0 == scanInitState) {
                    // A scan state of 0 shows the never-scanned message, and the scanning line is
                    // then not shown even if a scan is running.
                    scanSummary = String.format("<font>%s</font>" + "<br>",
                            activity.getString(ResourceIds.string.ap_module_message_never));
                } else if (scanInProgress) {
                    scanSummary = String.format("<font>%s</font>" + "<br>",
                            activity.getResources().getString(ResourceIds.string.ap_scan_reminder_in_main));
                }

                // AppProtection summary display
                if (riskyAppCount > 0) {
                    // Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex
                    // digits; for example, 0xFFFF8800 becomes "#FF8800".
                    scanColorText = String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(scanColor));
                    // The count selects the plural form and is also passed as the format argument.
                    reviewText = activity.getResources().getQuantityString(ResourceIds.plurals.ap_module_message_post, riskyAppCount, riskyAppCount);
                } else if (riskyAppCount == 0) {
                    scanColor = ResourceIds.color.text_safe;
                    scanColorText = String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(scanColor));
                    reviewText = activity.getString(ResourceIds.string.ap_module_message_none);
                } else {
                    // A negative count, such as the initial -100, logs an error and keeps the
                    // reminder colour without setting reviewText.
                    LogFacade.error("APMainEntryFragment", "risky app reveiw count out of bound: " + riskyAppCount);
                    scanColorText = String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(scanColor));
                }

                // Processing summary
                if (scanInitState == 2) {
                    // The review-count line is added only when the scan state is 2.
                    scanSummary += String.format("<font color=\"" + scanColorText + "\">%s</font>" + "<br>", reviewText);
                }

                // Auto Scan Status
                if (autoScanEnabled) {
                    scanState = ResourceIds.string.state_on;
                    scanColor = ResourceIds.color.text_safe;
                } else {
                    scanState = ResourceIds.string.state_off;
                    scanColor = ResourceIds.color.text_reminder;
                }

                // Same alpha mask as above, applied to the on or off colour chosen just before.
                autoscanSummary = String.format(
                        "<font>%s</font>" + "<font color=\"#%06X\"> %s</font>",
                        activity.getString(ResourceIds.string.ap_module_autoscan_status),
                        ((activity.getResources().getColor(scanColor)) & 0x00FFFFFF),
                        activity.getString(scanState));

                // Risk level indication
                RiskLevel riskLevel = RiskLevel.Info;
                // Safe needs all three of: no risky apps, auto scan on, and scan state 2. Any
                // risky app or auto scan off gives Reminding. Other cases fall to Info; for
                // example, a count of 0 with auto scan on but scan state 0 gives Info.
                if ((riskyAppCount == 0) && autoScanEnabled && (scanInitState == 2)) {
                    riskLevel = RiskLevel.Safe;
                } else if ((riskyAppCount > 0) || !autoScanEnabled) {
                    riskLevel = RiskLevel.Reminding;
                } else {
                    riskLevel = RiskLevel.Info;
                }

                setRiskLevel(riskLevel);

                // In compact mode a non-breaking space takes the place of the auto-scan status
                // line.
                if (isCompactSummary()) {
                    scanSummary += "<font>&nbsp;</font>";
                } else {
                    scanSummary += autoscanSummary;
                }

                // Html.fromHtml turns the font tags into styled text for display.
                setSummary(Html.fromHtml(scanSummary));
            } else {
                if (hasSummary()) {
                    setSummary(null);
                }
            }
        }
    }

    /**
     * Whether AppProtection feature is available in current activity
     */
    private boolean isAppAvailable(Activity activity) {
        return AppPrivacyManager.isFeatureEnabled(activity);
    }

    /**
     * Schedule a refresh in background thread then pass to UI thread
     */
    private void scheduleRefresh() {
        // The PackageManager-backed counts are read through BackgroundExecutor rather than on the
        // UI thread.
        BackgroundExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();

                if (activity != null) {
                    int count = AppPrivacyManager.getInstance(activity).getAppsToReviewCount();
                    boolean scanning = AppPrivacyManager.getInstance(activity).isAnyScanRunning();

                    // The fields are overwritten only on a change, but the UI refresh below is
                    // posted either way.
                    if ((count != riskyAppCount) || (scanning != scanInProgress)) {
                        riskyAppCount = count;
                        scanInProgress = scanning;
                    }

                    // refreshFragment touches views, so it is handed back to the UI thread.
                    UIThreadHandler.post(refreshRunnable);
                }
            }
        }, 1);
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        // Static resource initial
        featureTitle = context.getString(ResourceIds.string.feature_privacy_mainpage);
        watermarkIconId = ResourceIds.drawable.ic_protection_watermark;
        featureDescription = context.getText(ResourceIds.string.privacy_string);
        // The target fragment is named by its class name as a string.
        targetFragmentName = "com.zenrivio.ap.fragments.APMainFragment";
    }

    /**
     * Added and removed packages cause no refresh here; count changes arrive through the other
     * callbacks.
     */
    @Override
    public void onAppsAdded(List<String> packages) {
    }

    @Override
    protected void onVisibilityUpdate(boolean isVisible) {
        super.onVisibilityUpdate(isVisible);

        scheduleRefresh();
    }

    @Override
    public void onAppsRemoved(List<String> packages) {
    }

   @Override
    public void onStatusChanged(boolean status) {
        // A status change re-reads the count and scanning flag before redrawing.
        super.onStatusChanged(status);

        scheduleRefresh();
    }

    @Override
    public void onRiskyCountChanged(int riskyAppCount) {
        Activity activity = getActivity();

        if (null != activity) {
            // runOnUiThread runs the refresh at once when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ReportSink sink = null;
        Context context = null;
        Activity activity = getActivity();

        if (null != activity) {
            // The application context is used for the report sink rather than the activity.
            context = activity.getApplicationContext();
        }

        if (context != null) {
            sink = new ReportManagerDelegate(context);
            if (sink.isAvailable()) {
                Report report = ReportBuilder.createReport("event");
                report.put("event", "application_menu_privacy");
                report.put("category", "Application");
                report.put("action", "Menu - Privacy");

                report.put("feature", "General");
                report.put("screen", "Application - Main Screen");
                report.put("interactive", "true");
                report.put("userInitiated", "true");

                // Info and any other level add no &cd11 value to the event.
                RiskLevel level = getRiskLevel();
                if (level == RiskLevel.Safe) {
                    report.put("&cd11", "Green");
                } else if (level == RiskLevel.Risk) {
                    report.put("&cd11", "Red");
                } else if (level == RiskLevel.Reminding) {
                    report.put("&cd11", "Orange");
                }

                sink.report(report);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();

        // Each removal here mirrors a registration in onResume, using the same ids and handler
        // objects, so no callbacks reach the fragment while it is paused.
        AppPrivacyManager.getInstance(activity).unregisterStatusListener(this);

        AppPrivacyCallback.getInstance(activity).unregisterCallback(1, scanCallback);
        AppPrivacyCallback.getInstance(activity).unregisterCallback(2, scanCallback);
        RealtimeScanManager.getInstance(activity).removeListener(scanListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();

        AppPrivacyManager.getInstance(activity).registerStatusListener(this);

        // The one ScanEventHandler is registered under both ids 1 and 2.
        AppPrivacyCallback.getInstance(activity).registerCallback(1, scanCallback);
        AppPrivacyCallback.getInstance(activity).registerCallback(2, scanCallback);
        RealtimeScanManager.getInstance(activity).addListener(scanListener);

        // Events that arrived while paused were not delivered, so the card is refreshed on every
        // resume.
        scheduleRefresh();
    }
}
