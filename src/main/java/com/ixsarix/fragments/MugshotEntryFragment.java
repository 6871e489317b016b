/*
 * Presents the capture-cam feature as a feature entry that needs the camera permission. Tapping it
 * when the feature is enabled shows dialog 2, a warning popup that explains the web account and
 * links the account name; otherwise it launches the feature target. The dialog framework calls
 * createDialog to build the popup and onPrepareDialog each time it is shown, which is when the
 * screen report is sent.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.ProvisionedLinkSpan;
import com.ixsarix.utils.StringUtils;

public class MugshotEntryFragment extends FeatureFragment {
    protected static final String TAG = MugshotEntryFragment.class.getSimpleName();
    /**
     * A final int with a constant initializer is a constant expression, which lets createDialog
     * use it as a case label.
     */
    private final int dialogId = 2;

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        featureTitle = context.getString(ResourceIds.string.feature_mugshot);
        featureIcon = ResourceIds.drawable.ws_capturecam;
        featureDisabledIcon = ResourceIds.drawable.ws_capturecam_disabled;
        featureDescription = context.getText(ResourceIds.string.ws_mugshot_entry_title);
        actionRequired = true;
    }

    public MugshotEntryFragment() {
        super();
    }

    private void reportScreenCaptureCam(Context context) {
        ReportSink reportSink = new ReportManagerDelegate(context);
        // The report is dropped when the sink is unavailable.
        if (reportSink.isAvailable3()) {
            Report report = ReportBuilder.createReport("screen");
            report.put("screen", "Find Device - Capture Cam");
            report.put("feature", "Security");
            report.put("userInitiated", "true");
            reportSink.report2(report);
            LogFacade.debug("REPORT", "reportScreenFindCaptureCam");
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the warning dialog is reported; other ids just go through the base class.
        if (dialogId == id)
            reportScreenCaptureCam(getActivity());
    }

    @Override
    public String[] getRequiredPermissions() {
        String[] permissions = { Manifest.permission.CAMERA };
        return permissions;
    }

    @Override
    public String getFeatureName() {
        return "CaptureCam";
    }

    @Override
    protected Dialog createDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case dialogId:
            dialog = createWarningDialog();
            break;
        default:
            // Unknown ids produce no dialog.
            dialog = null;
        }
        return dialog;
    }

    private Dialog createWarningDialog() {
        final FragmentActivity activity = getActivity();
        AppAlertDialog popup = null;
        // Returns null when detached, so no dialog is built.
        if (activity != null) {
            DeviceManager.getInstance(activity);

            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
            builder.setStyle(0);
            builder.setCancelable(false);
            View view = LayoutInflater.from(activity).inflate(
                    ResourceIds.layout.mugshot_deviceadmin_popup_warn, null);
            TextView info = (TextView) view.findViewById(ResourceIds.id.mugshot_details);

            String infoTemplate = getString(ResourceIds.string.ws_mugshot_info);
            String webAccount = getString( ResourceIds.string.ws_mugshot_web_account);
            // If either the info template or the account string is empty, the layout's own text
            // stays and no links are added.
            if (!TextUtils.isEmpty(webAccount)&& !TextUtils.isEmpty(infoTemplate) ) {
                String format = StringUtils.formatTemplate(infoTemplate, new String[] { webAccount });
                String linkTemplate = getString(ResourceIds.string.ws_mugshot_link);
                // The link text is the account name filled into the link template; matches of it
                // in the info text become links.
                String link = StringUtils.formatTemplate(linkTemplate, new String[] { webAccount });
                final String[] matchespatterns = new String[] { link, link };
                String homeUrl = "https://home.vendor.example";
                // The home URL comes from the server login URL in config; when config throws
                // UseConfigSpecificMethod, the default set above is kept.
                try {
                    ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
                    homeUrl = configManager.getSpecificConfigValue(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
                } catch (UseConfigSpecificMethod e) {
                    LogFacade.debug(TAG,"Exception while retrieving server url. So setting Vendor home as https://home.vendor.example");
                }
                // Bold spans go on first; the spanned text is then copied into a builder so link
                // spans are added on top, and the result is set back as spannable text.
                StringUtils.setTextWithBoldSpans(info, format);
                ProvisionedLinkSpan provisionedLinkSpan = new ProvisionedLinkSpan(getActivity());
                SpannableStringBuilder spanner = new SpannableStringBuilder(info.getText());
                provisionedLinkSpan.linkifyAll(info, matchespatterns, info.getText().toString(), homeUrl, spanner);
                info.setText(spanner, TextView.BufferType.SPANNABLE);
            }
            builder.setTitle(ResourceIds.string.ws_mugshot_entry_title);
            builder.setCancelable(true);
            builder.setView(view);
            // The close button only dismisses this dialog id.
            builder.setButton(ResourceIds.string.btn_close, 1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(dialogId);
                        }
                    });
            popup = builder.create();
        }
        return popup;
    }

    @Override
    public boolean performAction() {
        // Enabled shows the warning popup; disabled sends the user to the feature target to set it
        // up.
        if (isFeatureEnabled())
            showDialog(dialogId);
        else
            launch(featureTarget);
        return true;
    }

}
