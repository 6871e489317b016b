/*
 * Feature tile for web protection. When the feature is enabled, a tap opens an information dialog;
 * otherwise it launches the feature's launch target. onFeatureClicked asks for dialog id 1, and
 * onCreateFeatureDialog builds that dialog, sending a screen-view report as it does so.
 * onInitialize fills the base-class feature id, icons and title, and onCreateView refreshes the
 * tile status each time the view is created.
 */
package com.zenrivio.android.mmssuite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class WebDialogEntryFragment extends FeatureFragment {

    /**
     * Sends a "screen" report only when the sink is available; because it reads getActivity()
     * directly, it must run while the fragment is attached.
     */
    private void reportScreen(Context context) {
        ReportSink reportManager =
                new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reportManager.isAvailable3()) {
            Report report = ReportBuilder.createReport("screen");
            report.putField("screen", "Web Security - Web Security");
            report.putField("feature",
                    "Security");
            report.putField("userInitiated",
                    String.valueOf(true));
            reportManager.report2(report);
            LogFacade.debug("REPORT", "reportScreenWebSecDialogReport");
        }
    }

    private Dialog createWebDialog() {
        // When the fragment is detached, the report is skipped but the dialog is still built.
        final Context context = (getActivity() == null) ? null : getActivity()
                .getApplicationContext();
        if (context != null) {
            reportScreen(context);
        }
        AppAlertDialog.Builder builder = new AppAlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so the Close button, which dismisses it, is the way out.
        builder.setCancelable(false)
        .setPositiveButton(ResourceIds.string.btn_close, 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                }).setTitle(ResourceIds.string.mms_sa_main_title).setMessage(ResourceIds.string.mms_sa_dialog_help);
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
                context.getString(ResourceIds.string.feature_sa);

        iconResId = ResourceIds.drawable.ic_web_protect;

        title =
                context.getText(ResourceIds.string.mms_sa_main_title);

        disabledIconResId = ResourceIds.drawable.ic_web_protect_disabled;
    }

    @Override
    protected Dialog onCreateFeatureDialog(int id) {
        Dialog result = null;

        // Only id 1 yields a dialog; every other id gets null.
        switch (id) {
            case 1:
                result = createWebDialog();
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

        refreshStatus();

        return root;
    }
}
