/*
 * A summary screen for storage and battery optimization, with a status line and an optimize button
 * that starts the optimizer service once write-storage permission is granted. The status line
 * shows either a reminder or whether auto-extend is on. Three event sources drive it: changes to
 * the "ba.cfg" store (listened to from onResume to onPause), batch-optimize progress, and share
 * triggers (both from onStart to onStop). Batch callbacks write the shared statusMessage and post
 * view work to one handler, and a delayed task clears it 2 s after a run ends. Lifecycle order
 * matters because appContext is only set in onActivityCreated.
 */
package com.zenrivio.so.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.storage.AutoExtendStorageHelper;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareListener;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.so.batch.BatchOptimizeManager;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Implements three listener interfaces so one instance gets store key changes, optimize progress
 * and share triggers; each registration below is undone in the opposite lifecycle callback.
 */
public final class SOSummaryFragment extends EntryFragment
        implements Storage.Listener, ShareListener, BatchOptimizeManager.OptimizeListener {

    private static final String TAG = "SOSummaryFragment";

    /**
     * Dialog id passed to showDialog and removeDialog and dispatched in onCreateDialog.
     */
    private static final int _DIALOG_AUTO_EXTEND = 1;

    private static final int _DIALOG_REMINDER = 2;

    /**
     * Request code that lets onActivityResult recognise the return from the permission guide.
     */
    private static final int REQUEST_PERMISSION = 10008;

    /**
     * Milliseconds, used both to delay each per-item progress text and to clear the status after a
     * run finishes.
     */
    private static final long DELAY_CLEAR_STATUS = 2000;

    /**
     * Application context captured in onActivityCreated; it is null before then, so onStart and
     * onResume depend on running after it.
     */
    private Context appContext;

    /**
     * Set to true when the user presses done in the auto-extend dialog.
     */
    private boolean autoExtendConfirmed = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; all posted status, finish
     * and share work runs there.
     */
    private Handler handler = new Handler();

    private TextView statusText;

    private ImageView statusIcon;

    private TextView txtOptimize;

    private View frameOptimize;

    private ImageView imageOptimize;

    private TextView optimizeProgress;

    /**
     * Progress text for the optimize button: non-empty means the button shows "Optimizing" with
     * this text, and null or empty leads to resetStatus.
     */
    private String statusMessage;

    /**
     * Posted 2000 ms after a run finishes, and removed when a new run starts or in onStop; it
     * clears the message even when detached but touches views only while attached.
     */
    protected final Runnable clearStatusTask = new Runnable() {
        @Override
        public void run() {
            statusMessage = null;
            if (getActivity() != null) {
                resetStatus();
            }
        }
    };

    /**
     * Posted when the share manager fires "so_share"; it shows the dialog and reports the event
     * only while an activity is attached, and onStop removes it if it is still pending.
     */
    protected final Runnable shareTask = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                SOSummaryFragment.this.showShareDialog();
                reportSharePromotion(activity.getApplicationContext());
            }
        }
    };

    /**
     * Fills the inherited attrName, attrLayout and attrFeature fields after the superclass has
     * initialised; the feature name comes from resources, hence the context argument.
     */
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        attrName = "so";
        attrLayout = R.layout.so_summary;

        attrFeature = context.getString(R.string.feature_so);

    }

    /**
     * Returns null when detached. Pressing done removes the dialog and marks it confirmed. If
     * auto-extend is still off at that moment, it chains to the reminder dialog.
     */
    @SuppressLint("InflateParams")
    private Dialog createAutoExtendDialog() {
        final AppAlertDialog.Builder builder;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        builder = new AppAlertDialog.Builder(activity);
        builder.setStyle(0);
        builder.setTitle(R.string.so_auto_extend_popup_title);
        builder.setMessage(R.string.so_auto_extend_popup_summary);

        // done button
        builder.setPositiveButton(R.string.btn_done, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(_DIALOG_AUTO_EXTEND);

                        autoExtendConfirmed = true;

                        // if not enabled, show reminder to user
                        if (!isAutoExtendEnabled()) {
                            showDialog(_DIALOG_REMINDER);
                        }
                    }
                });

        // The layout is inflated with no parent, which is what the InflateParams suppression
        // covers.
        builder.setView(LayoutInflater.from(activity).inflate(
                R.layout.auto_extend_off_popup, null));

        return builder.create();
    }

    /**
     * A non-cancelable reminder: "later" only dismisses, while "no" first stores
     * enable_settings_reminder as false in "ba.cfg" and then dismisses. Returns null when
     * detached.
     */
    private Dialog createReminderDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        final AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
        builder.setStyle(0);
        builder.setTitle(R.string.bo_auto_extend_reminder_dialog_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(_DIALOG_REMINDER);
                    }
                });
        builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no,
                1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableSettingsReminder();
                        removeDialog(_DIALOG_REMINDER);
                    }
                });
        return builder.create();
    }

    /**
     * Does nothing if the "ba.cfg" store cannot be found; onChanged then never fires, and the
     * screen only refreshes on resume.
     */
    private void registerSettingsListener() {
        Storage storage = (Storage) new StorageManagerDelegate(appContext).getItem("ba.cfg");
        if (storage != null) {
            storage.addListener(this);
        }
    }

    private void unregisterSettingsListener() {
        Storage storage = (Storage) new StorageManagerDelegate(appContext).getItem("ba.cfg");
        if (storage != null) {
            storage.removeListener(this);
        }
    }

    @Override
    public String getPermissionTrigger() {
        return "Storage Cleanup";
    }

    /**
     * The single permission checked before optimizing and offered by the permission guide.
     */
    @Override
    public String[] getRequiredPermissions() {
        return new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * Filters the requested permissions down to those still revoked and returns early if none are.
     * It picks the plural or singular description by count; for example, one revoked permission
     * gives the "_one" text. It then starts the guide for a result so that onActivityResult sees
     * REQUEST_PERMISSION on return.
     */
    private void showPermissionGuide(final String[] permissions) {
        String[] revokedPermissions = null;
        revokedPermissions = PermissionUtils.getRevokedPermissions(appContext, permissions);
        if (revokedPermissions == null || revokedPermissions.length == 0) {
            return;
        }
        int len = revokedPermissions.length;
        Bundle bundle = new Bundle();
        bundle.putString("title",
                getString(R.string.permission_tutorial_title_optimize));
        if (len > 1) {
            bundle.putString("description",
                    getString(R.string.permission_tutorial_description_ba));
        } else {
            bundle.putString("description",
                    getString(R.string.permission_tutorial_description_ba_one));
        }
        bundle.putStringArray("permissions", revokedPermissions);
        bundle.putString("Trigger", "Optimize");

        Intent intent = new Intent("mcafee.intent.action.permission_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_PERMISSION);
    }

    /**
     * Runs after onCreateView, so frameOptimize is already bound here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appContext = getActivity().getApplicationContext();
        final Activity activity = getActivity();
        // Show or hide the optimize button based on features
        if (new FeatureGroup(appContext, "bo|sc|mc").anyFeatureEnabled()) {
            frameOptimize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optimizeIfPermitted(activity);
                }
            });
            frameOptimize.setVisibility(View.VISIBLE);
        } else {
            frameOptimize.setOnClickListener(null);
            frameOptimize.setVisibility(View.GONE);
        }

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "activity created.");
        }
    }

    /**
     * Checks the permissions this fragment declares. If they are missing, it routes to the guide;
     * otherwise it starts the optimizer service straight from the click.
     */
    private void optimizeIfPermitted(Activity activity) {
        boolean granted = PermissionUtils.hasPermissions(activity, this);
        if (!granted) {
            onPermissionRequired();
        } else {
            Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.createIntent(appContext);
            appContext.startService(intent);
        }
    }

    @Override
    protected void onPermissionRequired() {
        showPermissionGuide(getRequiredPermissions());
    }

    /**
     * Handles only REQUEST_PERMISSION. An OK result goes on to the runtime permission request, and
     * any other result starts the optimizer service on a background executor without asking again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                handlePermissionResult(resultCode);
            } else {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.createIntent(appContext);
                        appContext.startService(intent);
                    }
                });
            }
        }
    }

    /**
     * Caches every view the refresh and animation methods use; those methods dereference these
     * fields without checks, so they must run after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        statusText = (TextView) view.findViewById(R.id.status_text);
        txtOptimize = (TextView) view.findViewById(R.id.txt_optimize);
        frameOptimize = view.findViewById(R.id.frame_optimize);
        optimizeProgress = (TextView) view.findViewById(R.id.optimize_progress);
        imageOptimize = (ImageView) view.findViewById(R.id.image_optimize);
        return view;
    }

    /**
     * Stopping the store listener here means changes made while paused are not delivered, which is
     * why onResume calls refreshAll.
     */
    @Override
    public void onPause() {
        super.onPause();
        setOptimizeAnimating(false);
        unregisterSettingsListener();
    }

    /**
     * Restarts the animation that onPause stopped if a batch run is still going, then catches up
     * on any settings changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (BatchOptimizeManager.getInstance(appContext).isRunning()) {
            setOptimizeAnimating(true);
        }
        refreshAll();
        registerSettingsListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        BatchOptimizeManager.getInstance(appContext).addListener(this);

        ShareManager.getInstance(appContext).addListener(this);
    }

    /**
     * Removing the pending clear and share tasks keeps them from running after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        BatchOptimizeManager.getInstance(appContext).removeListener(this);
        ShareManager.getInstance(appContext).removeListener(this);

        handler.removeCallbacks(clearStatusTask);
        handler.removeCallbacks(shareTask);
    }

    /**
     * Only the "auto_extend" and "so_last_batch_optimize" keys trigger a refresh, and the refresh
     * is moved onto the UI thread because refreshAll touches views.
     */
    @Override
    public void onChanged(Storage storage, String key) {
        if (storage != null && key != null && (key.equals("auto_extend")
                || key.equals("so_last_batch_optimize"))) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }
        }
    }

    /**
     * Cancels a pending clear from a previous run so it cannot wipe the new status, then sets the
     * start text and animation on the handler thread.
     */
    @Override
    public void onOptimizeStart(BatchOptimizeManager.OptimizeOptions options) {
        LogFacade.debug(TAG, "onOptimizeStart");
        handler.removeCallbacks(clearStatusTask);
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusMessage = appContext.getString(R.string.so_status_optimize_start);
                setOptimizeAnimating(true);
                if (getActivity() != null) {
                    refreshOptimizeButton();
                }
            }
        });
    }

    /**
     * Sets statusMessage at once but delays the visible text by 2000 ms, passing along the message
     * as it was at this call. For example, items A and B arriving 300 ms apart show A at 2000 ms
     * and B at 2300 ms.
     */
    @Override
    public void onItem(BatchOptimizeManager.OptimizeOptions options, String item) {
        LogFacade.debug(TAG, "onOptimizeProgress");
        LogFacade.debug(TAG, item);

        statusMessage = appContext.getString(R.string.so_status_optimized,
                getStatusText(item));
        handler.postDelayed(new ProgressStatusRunnable(statusMessage),
                DELAY_CLEAR_STATUS);
    }

    /**
     * The posted refresh still finds the last item's statusMessage, so the progress text stays
     * visible until clearStatusTask runs 2000 ms later.
     */
    @Override
    public void onFinish(BatchOptimizeManager.OptimizeOptions options,
            BatchOptimizeManager.OptimizeResult result) {
        LogFacade.debug(TAG, "onOptimizeEnd");
        handler.post(new Runnable() {
            @Override
            public void run() {
                setOptimizeAnimating(false);
                frameOptimize.setEnabled(true);
                if (getActivity() != null) {
                    refreshOptimizeButton();
                }
            }
        });
        handler.postDelayed(clearStatusTask, DELAY_CLEAR_STATUS);

        // Adds one to the "so_share" trigger count, the same type onTriggered reacts to.
        ShareUtils.increaseTriggerCount(appContext, "so_share", 1L);
    }

    /**
     * An unknown id yields null. Every dialog that is built ignores both the back key and touches
     * outside it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case _DIALOG_AUTO_EXTEND:
                dialog = createAutoExtendDialog();
                break;
            case _DIALOG_REMINDER:
                dialog = createReminderDialog();
                break;
            default:
                break;
        }

        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    /**
     * Maps a batch item to its string resource through the manager; it needs an attached activity.
     */
    public String getStatusText(String item) {
        return getActivity()
                .getString(
                        BatchOptimizeManager.getInstance(getActivity()).getItemResId(item));
    }

    /**
     * Enabling shows the image and starts the frame animation held in its background. Disabling
     * stops it, resets the background to the first-frame drawable and hides the image. Any
     * exception, such as a ClassCastException when the background is not an AnimationDrawable, is
     * ignored, so callers never see a failure.
     */
    private void setOptimizeAnimating(boolean enable) {
        try {
            if (enable) {
                imageOptimize.setVisibility(View.VISIBLE);
                imageOptimize.setBackgroundResource(R.drawable.optimize_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) imageOptimize.getBackground();
                frameAnimation.start();
            } else {
                AnimationDrawable frameAnimation = (AnimationDrawable) imageOptimize.getBackground();
                frameAnimation.stop();
                imageOptimize.setBackgroundResource(R.drawable.optimize_animation_01);
                imageOptimize.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Status line first, then the button, which itself refreshes the status line again at its end.
     */
    private void refreshAll() {
        refreshStatusView();
        refreshOptimizeButton();
    }

    /**
     * Acts only while attached and with an OK result. It records the still-revoked permissions
     * under "Optimize" and then asks for them at runtime. The host activity must be a BaseActivity
     * for the cast. Once the callback arrives, the optimizer service is started on a background
     * executor.
     */
    private void handlePermissionResult(int resultCode) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (resultCode == Activity.RESULT_OK) {
                String[] revokedPermissions = PermissionUtils.getRevokedPermissions(activity,
                        getRequiredPermissions());

                PermissionUtils.trackPermissionRequest(activity, "Optimize",
                        revokedPermissions,
                        null);

                // Throws ClassCastException if the host activity is not a BaseActivity.
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.requestRuntimePermissions(getRequiredPermissions(), new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionResult(String[] permission, boolean[] isAccepted, String[] finalText, boolean[] shouldShowUIFlag) {
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.createIntent(appContext);
                                appContext.startService(intent);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 调入分享提示框
     */
    private void showShareDialog() {
        // Uses the application context, and inserts the "product_name" property into both the tip
        // and the share body.
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();

            ShareUtils.showShareDialog(
                    context,
                    context.getString(R.string.so_share_dialog_title),
                    context.getString(R.string.so_share_dialog_summary),
                    context.getString(
                            R.string.so_share_dialog_tip,
                            ProductProperties.getString(appContext,
                                    "product_name")),
                    context.getString(R.string.so_share_dialog_content),
                    context.getString(R.string.so_share_sl),
                    context.getString(
                            R.string.so_share_body,
                            ProductProperties.getString(appContext,
                                    "product_name")),
                    "In-App-Share-Optimized");
        }
    }

    /**
     * 上报推广的埋点
     *
     * @param context
     */
    private void reportSharePromotion(Context context) {
        // Nothing is sent when the report manager is unavailable; otherwise one event is built
        // with fixed promotion fields.
        ReportManagerDelegate reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            Report report = ReportBuilder
                    .createReport("event");
            report.add("event", "promotion_share_initiate");
            report.add("feature", "Promotion");
            report.add("trigger", "Performance Optimized");
            report.add("category", "Share");
            report.add("action", "Initiate Share");
            report.add("label", "In-App");

            reportManager.report(report);

            LogFacade.debug("REPORT", "reportEventPerformanceOptimized");
        }
    }

    /**
     * Only "so_share" is acted on. Posting shareTask through the handler lets onStop cancel it if
     * it has not run yet.
     */
    @Override
    public void onTriggered(String type) {
        // Show the share dialog when the share manager triggers it.
        if ("so_share".equals(type)) {
            LogFacade.debug(TAG, "so share is trigger");
            handler.post(shareTask);
        }
    }

    /**
     * Carries the message captured in onItem, not the current one. It does nothing once
     * statusMessage has been cleared by clearStatusTask or resetStatus, so late runs after a
     * finish are dropped.
     */
    private class ProgressStatusRunnable implements Runnable {
        private String message = null;

        public ProgressStatusRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            if (getActivity() != null
                    && !TextUtils.isEmpty(statusMessage)) {
                LogFacade.debug(TAG, "Refresh status: " + statusMessage);

                frameOptimize.setClickable(false);
                txtOptimize.setText(R.string.so_label_Optimizing);
                optimizeProgress.setText(message);
                optimizeProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has two modes. If needsReminder holds, it shows the reminder icon and a reminder-coloured
     * warning. Otherwise it shows the auto-extend label followed by a coloured on or off state,
     * and in the off case an arrow that opens the auto-extend dialog.
     */
    private void refreshStatusView() {
        int textId;
        int iconId;
        String text;

        int colorId = R.string.state_on;
        boolean showExpandable = false;
        if (needsReminder()) {
            iconId = R.drawable.ic_reminder;
            int remindColor = R.color.text_reminder;
            // getColor returns ARGB; masking with 0x00FFFFFF drops alpha so %06X gives six RGB
            // digits, for example 0xFFE53935 becomes "E53935".
            text = String.format("<font color=\"#%06X\">%s</font> ",
                    appContext.getResources().getColor(remindColor)
                            & 0x00FFFFFF
                    , appContext.getString(R.string.so_remind_not_optimize));
        } else {
            int colorOn = R.color.text_safe;
            int colorOff = R.color.text_reminder;
            int stateOnId = R.string.state_on;
            int stateOffId = R.string.state_off;
            int arOnIconId = R.drawable.ic_safe;
            int arOffIconId = R.drawable.ic_reminder;
            int stateId;
            textId = R.string.so_remind_auto_extend;
            boolean enabledAutoExtend = isAutoExtendEnabled();
            if (enabledAutoExtend) {
                colorId = colorOn;
                stateId = stateOnId;
                iconId = arOnIconId;
            } else {
                colorId = colorOff;
                stateId = stateOffId;
                iconId = arOffIconId;
                showExpandable = true;
            }
            text = String.format("<font>%s</font>"
                            + "<font color=\"#%06X\">%s</font> ",
                    appContext.getString(textId),
                    appContext.getResources().getColor(colorId)
                            & 0x00FFFFFF
                    , appContext.getString(stateId));
        }

        statusIcon.setImageResource(iconId);
        statusText.setText(Html.fromHtml(text));
        // True only in the non-reminder branch with auto-extend off.
        if (showExpandable) {
            Resources res = getResources();
            Drawable right = res.getDrawable(R.drawable.ic_right_arrow);
            CommonPhoneUtils.setCompoundDrawables(statusText, null, null, right, null);
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(_DIALOG_AUTO_EXTEND);
                }
            });
        } else {
            // need to clear the drawables.
            CommonPhoneUtils.setCompoundDrawables(statusText, null, null, null, null);
            statusText.setOnClickListener(null);
        }
    }

    /**
     * First sets the progress text from statusMessage, or resets it. The running state then
     * overrides the label and clickability. For example, after a finish but before the clear, the
     * label reads "Optimize" and the frame is clickable, while the last progress text is still
     * shown.
     */
    private void refreshOptimizeButton() {
        if (!TextUtils.isEmpty(statusMessage)) {
            LogFacade.debug(TAG, "Refresh status: " + statusMessage);

            frameOptimize.setClickable(false);
            txtOptimize.setText(R.string.so_label_Optimizing);
            optimizeProgress.setText(statusMessage);
            optimizeProgress.setVisibility(View.VISIBLE);
        } else {
            resetStatus();
        }

        if (BatchOptimizeManager.getInstance(appContext).isRunning()) {
            frameOptimize.setEnabled(false);
            frameOptimize.setClickable(false);
            txtOptimize.setText(R.string.so_label_Optimizing);
        } else {
            frameOptimize.setEnabled(true);
            frameOptimize.setClickable(true);
            txtOptimize.setText(R.string.so_label_Optimize);
        }

        refreshStatusView();
    }

    /**
     * Hides the progress text and stops the animation along with clearing the message.
     */
    private void resetStatus() {
        statusMessage = null;
        optimizeProgress.setVisibility(View.GONE);
        setOptimizeAnimating(false);
    }

    /**
     * Commits synchronously to "ba.cfg" so the setting is stored before the dialog closes.
     */
    private void disableSettingsReminder() {

            Storage storage = (Storage) new StorageManagerDelegate(appContext).getItem("ba.cfg");
            storage.edit().putBoolean("enable_settings_reminder", false).commit();

    }

    /**
     * False while detached. True when the mc group is enabled but its last run time is 0, or the
     * bo group is enabled with neither auto nor manual extend time recorded; a disabled group
     * counts as satisfied. For example, mc on with a last run of 0 and bo off gives secEnabled
     * false and a reminder.
     */
    private boolean needsReminder() {
        boolean result = false;

        Activity activity = getActivity();
        if (activity != null) {
            // check the mc feature first
            FeatureGroup group = new FeatureGroup(activity, activity.getString(R.string.feature_mc));

            boolean secEnabled = false;
            if (group.anyFeatureEnabled()) {
                secEnabled = com.zenrivio.mc.data.McRecords.getLastRunTime(activity) != 0;
            } else {
                secEnabled = true;
            }

            // then check the bo feature
            group = new FeatureGroup(activity, activity.getString(R.string.feature_bo));
            boolean boEnabled = false;
            if (group.anyFeatureEnabled()) {
                long autoExtendTime =
                        AutoExtendStorageHelper.getTime(activity, "last extend auto");
                long manualExtendTime =
                        AutoExtendStorageHelper.getTime(activity, "last extend manual");
                boEnabled = autoExtendTime != 0 || manualExtendTime != 0;
            } else {
                boEnabled = true;
            }

            result = !boEnabled || !secEnabled;
        }

        return result;
    }

    /**
     * Reads through appContext, so it works while detached but not before onActivityCreated.
     */
    private boolean isAutoExtendEnabled() {

        return AutoExtendStorageHelper.isAutoExtendEnabled(appContext);
    }
}
