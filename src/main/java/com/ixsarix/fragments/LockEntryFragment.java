/*
 * Drives the lock-device feature entry. A tap shows a confirmation that sends the lock command,
 * opens an accessibility guide when the top-app monitor policy is unavailable, or starts the
 * disabled action when the feature is off. A description line explains what is missing: runtime
 * permissions, modify-system-settings or draw-over-apps access, or the monitor policy. It is
 * refreshed on visibility change, on resume and whenever the policy listener fires. Missing
 * permissions are requested through a guide activity started for result, and RESULT_OK leads to
 * onPermissionsGranted. The listener lives from onCreate to onDestroy, and descriptionView exists
 * only after onCreateView, so earlier refreshes change nothing on screen.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;

public class LockEntryFragment extends FeatureFragment {

    /**
     * Captured in initializeAttrs. Used for the permission and special-access checks, the
     * telephony check and the accessibility guide intent.
     */
    private Context appContext;

    /**
     * Null until onCreateView finds it. setDescriptionText silently skips while it is null.
     */
    private TextView descriptionView;

    @Override
    protected void initializeAttrs(Context ctx) {
        super.initializeAttrs(ctx);
        layoutId = R.layout.entry_fragment_custom;
        featureName = ctx.getString(R.string.feature_lock);
        iconId = R.drawable.ws_lock;
        disabledIconId = R.drawable.ws_lock_disabled;
        titleText = ctx.getText(R.string.ws_lock_entry_title);
        useCustomLayout = true;
        permissionsRequired = true;
        appContext = ctx.getApplicationContext();
    }

    @Override
    protected void updateVisibility(boolean show) {
        super.updateVisibility(show);

        AppMonitorPolicy appMonitorPolicy = AppMonitorPolicy.getInstance(getActivity());
        AppMonitorPolicy.MonitorPolicy currentPolicy = appMonitorPolicy.getPolicy();
        refreshDescription(currentPolicy);
    };

    /**
     * Derives the description. It is empty when the feature is disabled, and also when everything
     * is granted and the policy is available. It is the missing-permission text when any
     * permission or special access is lacking. It is the enable-access text when all is granted
     * but the policy is POLICY_UNAVAILABLE. For example, an enabled feature with CALL_PHONE
     * granted, no special access needed and an unavailable policy shows the enable-access text.
     */
    private void refreshDescription(AppMonitorPolicy.MonitorPolicy currentPolicy) {
        CharSequence description = "";
        if (isFeatureEnabled()) {
            if (PermissionUtils.hasPermissions(getActivity(), this) && !needsModifySystemSettings(appContext)
                    && !needsDrawOverOtherApps(appContext)) {
                if (AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(currentPolicy)) {
                    description = getString(R.string.enable_access_to_this_feature);
                }
            } else {
                description = getString(R.string.missing_permission);
            }
        }

        // An empty description hides the view instead of leaving a blank line.
        setDescriptionText(description);
    }

    @Override
    public String[] getRequiredPermissions() {
        // Devices with telephony hardware need CALL_PHONE. Devices without it use whatever the
        // base class requires.
        if (CommonPhoneUtils.hasTelephonyHardware(appContext.getApplicationContext())) {
            String[] permits = new String[] {
                Manifest.permission.CALL_PHONE
            };

            return permits;
        } else {
            return super.getRequiredPermissions();
        }

    }

    @Override
    protected void requestPermissionsIfNeeded() {
        // Only the ungranted subset is passed to the guide. When the guide has nothing to ask for,
        // onPermissionsGranted runs right away. With no activity attached, nothing happens.
        String[] permissions = getRequiredPermissions();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!showPermissionGuide(activity, PermissionUtils.getUngrantedPermissions(activity, permissions))) {
                onPermissionsGranted();
            }
        }
    }

    @Override
    public boolean onAction() {
        if (isFeatureEnabled()) {
            // Without an available monitor policy, the user is sent to enable the accessibility
            // service instead of seeing the lock confirmation.
            if (TopAppMonitor.getInstance(getActivity()).isPolicyAvailable()) {
                showDialog(1);
            } else {
                startAccessibilityGuide();
            }
        } else {
            startAction(disabledAction);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // Files the lock screen report each time dialog id 1 is prepared.
        if (1 == id) {
            reportFindDeviceLock(getActivity());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        if (1 == id) {
            final Activity activity = getActivity();
            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
            builder.setTitle(R.string.ws_lock_device_confirm_title);
            builder.setMessage(R.string.ws_lock_device_confirm_subtitle);
            builder.setStyle(0);
            builder.setPositiveButton(R.string.ws_lock, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The lock command gets the application context, and then the confirmation is
                    // dismissed.
                    CommandWrapper.lockPhone(activity.getApplicationContext(), true);
                    dismissDialog(1);
                }
            });
            // Cancel only dismisses the dialog; no command is sent.
            builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog(1);
                }
            });

            dlg = builder.create();
        } else {
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    private void setDescriptionText(CharSequence text) {

        if (null != descriptionView) {
            // Null and empty text are treated alike: both hide the view. Any other text is set and
            // made visible.
            if (text == null || TextUtils.isEmpty(text)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(text);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Reports the Find Device lock screen
    private void reportFindDeviceLock(final Context ctx) {
        // A new delegate is created per report. If the sink is unavailable, the report is silently
        // skipped.
        ReportSink sink = new ReportManagerDelegate(ctx);

        if (sink.isAvailable()) {
            Report r = ReportBuilder.createReport("screen");
            r.putField("screen", "Find Device - Lock");
            r.putField("feature", "Security");

            r.putField("userInitiated", "true");
            sink.report(r);
            LogFacade.debug("REPORT", "reportScreenFindDeviceLock");
        }
    }

    /*
     * @see com.zenrivio.fragment.toolkit.FeatureFragment#getFeatureTrackId()
     */
    @Override
    public String getFeatureTrackId() {
        return "Lock device";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission guide's request code is handled. A failure inside
        // onPermissionsGranted is logged at verbose level and swallowed, so this callback never
        // throws.
        switch (requestCode) {
        case PERMISSION_GUIDE_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
                try {
                    onPermissionsGranted();
                } catch (Exception e) {
                    LogFacade.verbose("LockEntryFragment", "request permission failed", e);
                }
            }
            break;

        default:
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so policy changes refresh the description
        // for as long as the fragment exists.
        TopAppMonitor.getInstance(getActivity()).registerPolicyListener(policyListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Requires the custom layout chosen in initializeAttrs. If it lacks a view with this id,
        // the field stays null and descriptions are simply not shown.
        descriptionView = (TextView) v.findViewById(R.id.description);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TopAppMonitor.getInstance(getActivity()).unregisterPolicyListener(policyListener);
        // Clearing the field after unregistering means later calls in this class would pass null
        // for the listener.
        policyListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up permission or policy changes made while the fragment was
        // paused.
        AppMonitorPolicy appMonitorPolicy = AppMonitorPolicy.getInstance(getActivity());
        AppMonitorPolicy.MonitorPolicy currentPolicy = appMonitorPolicy.getPolicy();
        refreshDescription(currentPolicy);
    }

    /**
     * Opens the permission guide when permissions, "modify system settings" or
     * "draw over other apps" are still needed
     * 
     * @param activity
     * @param permissions the permissions to request
     * @return true if there have any permissions need to request; otherwise, return false
     */
    private boolean showPermissionGuide(Activity activity, String[] permissions) {
        // Both special-access checks count toward the total below, alongside the ungranted runtime
        // permissions.
        boolean needModifySettings = needsModifySystemSettings(activity);
        boolean needDrawOverOtherApps = needsDrawOverOtherApps(activity);

        boolean result = false;
        if (needModifySettings || needDrawOverOtherApps
                || (permissions != null && permissions.length > 0)) {
            result = true;
            // Counts missing items to choose between plural and singular wording. One ungranted
            // permission plus draw-over-apps gives 2 and the plural text. A single missing item of
            // any kind gives the singular text.
            int totalPermissionCount = permissions != null ? permissions.length : 0;
            if (needModifySettings) {
                ++totalPermissionCount;
            }
            if (needDrawOverOtherApps) {
                ++totalPermissionCount;
            }
            final Bundle extra = new Bundle();
            extra.putString("title",
                    getString(R.string.ws_lock_device_permission_title));
            if (totalPermissionCount > 1) {
                extra.putString("description",
                        getString(R.string.ws_lock_device_permission_desc));
            } else {
                extra.putString("description",
                        getString(R.string.ws_lock_device_permission_desc_one));
            }

            // The array may be null when only special access is missing; it is stored as is.
            extra.putStringArray("permissions", permissions);
            extra.putBoolean("draw_over_other_apps", needDrawOverOtherApps);
            extra.putBoolean("modify_system_settings", needModifySettings);
            extra.putString("Trigger", "Lock device");
            final Intent intent = new Intent(
                    "mcafee.intent.action.permission_guide");
            // CLEAR_TOP brings the guide to the top by clearing activities above an existing
            // instance of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(extra);
            // Started for result with the fragment's request code, so onActivityResult can
            // recognise the answer.
            this.startActivityForResult(intent, PERMISSION_GUIDE_REQUEST_CODE);
        }

        return result;
    }

    /**
     * Created at construction, so it already exists when onCreate registers it. Each callback
     * recomputes the description from the new policy.
     */
    private TopAppMonitor.PolicyListener policyListener = new TopAppMonitor.PolicyListener() {

        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            refreshDescription(policy);
        }
    };

    /**
     * The request code that onActivityResult matches to recognise results from the permission
     * guide.
     */
    private static final int PERMISSION_GUIDE_REQUEST_CODE = 123;

    /**
     * Start the accessibility service guide to enable service
     */
    private void startAccessibilityGuide() {
        // The guide intent carries the icon, title, description, product-specific steps and the
        // intent to return to. The self-launch flag is passed to the guide along with these.
        final Intent intent = IntentFactory.createIntent(appContext,
                "mcafee.intent.action.accessibility_guide");
        intent.putExtra("icon", R.drawable.accessibility_icon_applock);
        intent.putExtra("title", appContext.getString(R.string.lockdevice_as_guide_title));
        intent.putExtra("desc", appContext.getString(R.string.lockdevice_as_guide_description));

        String productName = appContext.getString(R.string.app_short_name);
        String steps = StringUtils.formatTemplate(
                appContext.getString(R.string.steps_enable_accessibility), new String[]{productName});
        intent.putExtra("steps", steps);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-feature", "Device Lock");
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.lock"));

        intent.putExtra("accessibility:self_launch", true);
        startActivity(intent);
    }

}
