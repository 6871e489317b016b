/*
 * Feature tile for Wi-Fi protection. It has the same click and dialog flow as the web protection
 * tile, plus a summary line built in onResume. The summary combines the detected issue count from
 * StateManager with the protected traffic from TrafficCounter, both read as singletons, into green
 * HTML text. A tap on an enabled feature opens dialog id 1 through onCreateFeatureDialog, which
 * also sends a screen report; a tap on a disabled one launches the launch target.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wifiprotection.TrafficCounter;
import com.zenrivio.wsstorage.StateManager;

public class WiFiDialogEntryFragment extends FeatureFragment {
    /**
     * Sends a "screen" report only when the sink is available; it calls getActivity(), so the
     * fragment must be attached.
     */
    private void reportScreen(Context context) {
        ReportSink reportManager =
                new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reportManager.isAvailable3()) {
            Report report = ReportBuilder.createReport("screen");
            report.putField("screen", "Web Security - Wi-Fi Security");
            report.putField("feature",
                    "Security");
            report.putField("interactive", String.valueOf(true));
            reportManager.report2(report);
            LogFacade.debug("REPORT", "reportScreenWiFiDialogReport");
        }
    }

    private Dialog createWifiDialog() {
        final Context context = (getActivity() == null) ? null : getActivity()
                .getApplicationContext();
        // When the fragment is detached, the report is skipped but the dialog is still built.
        if (context != null) {
            reportScreen(context);
        }
        AppAlertDialog.Builder builder =
                new AppAlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled and closes through its Close button; its description is
        // the help string parsed as HTML.
        builder.setCancelable(false)
                .setPositiveButton(ResourceIds.string.btn_close, 1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(ResourceIds.string.mms_wifi_main_title)
                        .setDescription(Html.fromHtml(getString(ResourceIds.string.mms_wp_dialog_help)));
        return builder.create();
    }

    @Override
    public boolean onFeatureClicked() {
        // Returns true in both branches to mark the click as handled.
        if (isFeatureEnabled()) {
            showFeatureDialog(1);
        } else {
            launch(launchTarget);
        }

        return true;
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        featureId =
                context.getString(ResourceIds.string.feature_wifi_protection);

        iconResId = ResourceIds.drawable.ic_wifi_protect;

        title =
                context.getText(ResourceIds.string.mms_wifi_main_title);

        disabledIconResId = ResourceIds.drawable.ic_wifi_protect_disabled;
    }

    @Override
    protected Dialog onCreateFeatureDialog(int id) {
        Dialog result = null;

        // Only id 1 builds a dialog; other ids return null.
        switch (id) {
        case 1:
            result = createWifiDialog();
            break;

        default:
            break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View root =
                super.onCreateView(inflater, container, savedInstanceState);

        // The tile status is refreshed each time the view is created.
        refreshStatus();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Assumes an attached activity, which is used without a null check for the state manager,
        // strings and colours.
        StateManager stateMgr = StateManager.getInstance(activity);
        long issues =
                stateMgr.getWiFiIssueDetected();
        long bytes =
            TrafficCounter.getInstance().getProtectedTraffic();
        String protectedData = TrafficCounter.getInstance().getProtectedTrafficText();

        String issueString, bytesString = null;
        Spanned ws = null;
        boolean showMsg = false;

        // Any positive byte count shows the protected-data line; the count only decides whether it
        // appears, and the shown text comes from getProtectedTrafficText.
        if (bytes >= 1) {
            bytesString = activity.getString(ResourceIds.string.mms_wifi_protectedByte, protectedData);
        }

        // The count picks the wording: 3 issues uses the plural string, 1 uses the singular, and 0
        // or less gives no issue text.
        if (issues > 1) {
            issueString = activity.getString(ResourceIds.string.mms_wifi_substring_plural, issues);
        } else if (issues == 1) {
            issueString = activity.getString(ResourceIds.string.mms_wifi_substring_singular, issues);
        } else {
            issueString = null;
        }

        // Example: 2 issues and 500 bytes give the issue line and the bytes line joined by <br/>;
        // when only one of them is positive, that line appears alone.
        if (issues >= 1 && bytes >= 1) {
            // Masking with 0x00FFFFFF drops the alpha byte so %06X prints exactly six hex digits;
            // for example, 0xFF2E7D32 prints as 2E7D32.
            ws = Html.fromHtml(String.format("<font color=\"#%06X\">%s<br/>%s</font>",
                    0x00FFFFFF & activity.getResources().getColor(ResourceIds.color.renewal_green),
                    issueString, bytesString));
            showMsg = true;
        } else if (bytes >= 1) {
            ws = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
                    0x00FFFFFF & activity.getResources().getColor(ResourceIds.color.renewal_green),
                    bytesString));
            showMsg = true;
        } else if (issues >= 1) {
            ws = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
                    0x00FFFFFF & activity.getResources().getColor(ResourceIds.color.renewal_green),
                    issueString));
            showMsg = true;
        } else {
            showMsg = false;
        }
        // With neither issues nor traffic, the summary is left as it was rather than cleared.
        if (showMsg) {
            setSummary(ws);
        }
    }
}
