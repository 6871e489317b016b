/*
 * Serves as the menu entry that starts a full data wipe. A click first checks that the feature is
 * enabled and that no wipe is already running. It then either opens the PIN screen (request 11) or
 * goes straight to confirmation dialog 1. Dialog 1 offers backup-and-wipe (through dialog 2), a
 * wipe without backup, or cancel, and the chosen path calls runWipeCommand. That method may stop
 * at dialog 3 or 4 before it queues a WIPE command and starts the command service.
 * anyDialogDisplayed is shared by every dialog handler and survives instance-state saves; while it
 * is true, the next click goes through the PIN screen.
 */
package com.ixsarix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.mss.registration.commands.Commands;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.FileBackup;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.List;

public class WipeAllEntryFragment extends FeatureFragment {

    /**
     * Bundle key under which onSaveInstanceState stores anyDialogDisplayed and onViewStateRestored
     * reads it back.
     */
    private final String dialogStateKey = "mfe:DP:WipeAllEntryFragment:isAnyDialogDisplay";
    private static String reasonExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    /**
     * Extra names read by the PIN activity; askPin sets the prompt text under enterPinExtra and
     * the button label under submitExtra.
     */
    private static String enterPinExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    private static String submitExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    /**
     * Set whenever showDialog is called and cleared by each dialog button handler; handleClick
     * uses it to route the user through the PIN screen.
     */
    private boolean anyDialogDisplayed = false;

    /**
     * Asks the user for the PIN before wiping.
     */
    private void askPin(String reason) {
        // The prompt and button labels travel as intent extras; the result comes back to
        // onActivityResult.
        Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.createIntent(getActivity());
        intent.putExtra(enterPinExtra, getString(ResourceIds.string.ws_wipe_all_entry_enter_pin));
        intent.putExtra(submitExtra, getString(ResourceIds.string.ws_btn_continue_free));
        // Request code 11 must match the check in onActivityResult, or the PIN result will not
        // open the confirmation dialog.
        startActivityForResult(intent, 11);

    }

    @Override
    public boolean handleClick() {
        // A disabled feature is passed to onFeatureUnavailable with the current featureStatus
        // instead of starting any wipe flow.
        boolean isAccessible = isFeatureEnabled();

        if (isAccessible) {
            // Static flag on WipeCommand, so a second wipe is refused with a toast while one is
            // still running.
            if (WipeCommand.isWipeRunning) {
                Toast.makeText(getActivity(), ResourceIds.string.ws_menu_wipe_data_already_running, Toast.LENGTH_SHORT).show();
            } else {
                // Builds a comma-separated list of the wiped data kinds, with the "and" word and a
                // space before the memory card item; the list is formatted into the question
                // string handed to askPin.
                String message = "";
                message += getString(ResourceIds.string.ws_contacts);
                message += ", ";
                message += getString(ResourceIds.string.ws_sms);
                message += ", ";
                message += getString(ResourceIds.string.ws_call_logs);
                message += ", ";
                message += getString(ResourceIds.string.ws_photos);
                message += ", ";
                message += getString(ResourceIds.string.ws_videos);
                message += ", ";
                message += getString(ResourceIds.string.ws_wipe_data_question_and);
                message += " ";
                message += getString(ResourceIds.string.ws_memory_card);
                // When a PIN is enabled, or a dialog is flagged as showing, the PIN screen comes
                // first; otherwise confirmation dialog 1 is shown directly.
                if (AppConfigStore.getInstance(getActivity()).isPinEnabled() || anyDialogDisplayed)
                    askPin(String.format(getString(ResourceIds.string.ws_menu_wipe_data_question), message));
                else {
                    showDialog(1);
                    anyDialogDisplayed = true;
                }
            }
        } else {
            onFeatureUnavailable(featureStatus);
        }
        // Always returns true, so the click counts as handled even when the feature is unavailable
        // or a wipe is running.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only dialog 1 is reported, and because onPrepareDialog runs before every display, each
        // showing sends one screen report.
        switch (id) {
            case 1:
                reportWipeScreen(getActivity());
                break;
        }

    }

    private void reportWipeScreen(Context mContext) {

        ReportSink reportSink = new ReportManagerDelegate(mContext);
        // The report is built and sent only when the sink is available; otherwise nothing is
        // reported or logged.
        if (reportSink.isAvailable3()) {
            Report reportEvent = ReportBuilder.createReport("screen");
            reportEvent.a("screen", "Find Device - Wipe");
            reportEvent.a("feature", "Security");
            reportEvent.a("userInitiated", "true");
            reportSink.report2(reportEvent);
            LogFacade.debug("REPORT", "Find Device - Wipe");
        }

    }

    //to execute the command
    protected void runWipeCommand(Activity activity, boolean isBkup, boolean webAccessAllowed) {
        // Network state is read once and used both for the offline block and for picking the toast
        // text.
        boolean isNetworkAvailable = CommonPhoneUtils.isNetworkAvailable(activity.getApplicationContext());
        // A backup that may not use web access cannot proceed offline, so dialog 3 is shown and no
        // command is queued; with webAccessAllowed true, an offline backup still proceeds.
        if (isBkup && !webAccessAllowed && !isNetworkAvailable) {
            showDialog(3);
            anyDialogDisplayed = true;
            return;
        } else if (BaseBackup.isBackupInProgress() || FileBackup.hasActiveBackups()) {
            showDialog(4);
            anyDialogDisplayed = true;
            return;
        }
        // Example: isBkup true, webAccessAllowed true, network off; the first check passes, so the
        // toast is the backup-and-wipe "no network" message.
        int msgId = ResourceIds.string.ws_menu_wipe_data_toast_msg;
        if (isBkup) {
            msgId = ResourceIds.string.ws_menu_bkup_and_wipe_data_toast_msg;
            if (!isNetworkAvailable) {
                msgId = ResourceIds.string.ws_menu_bkup_and_wipe_data_toast_msg_no_network;
            }
        }

        Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
        // The WIPE command carries bu (backup) and wbf (web access allowed) as "1" or "0"; it is
        // queued before the service is started.
        Command req = CommandManager.getInstance(getActivity().getApplicationContext()).createCommand(Commands.WIPE.toString());
        req.putField(WipeCommand.Keys.bu.toString(), isBkup ? "1" : "0");
        req.putField(WipeCommand.Keys.wbf.toString(), webAccessAllowed ? "1" : "0");
        CommandService.addCommandToExecute(req);
        // Starts the request-handling service with a count extra of 1, matching the single command
        // just queued.
        getActivity().startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(getActivity().getApplicationContext())
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));

    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        // Sets the tile label, enabled and disabled icons, title and clickability used by the
        // FeatureFragment base.
        featureLabel = context.getString(ResourceIds.string.feature_wipe);
        iconId = ResourceIds.drawable.ws_wipe_now;
        disabledIconId = ResourceIds.drawable.ws_wipe_disabled;
        title = context.getText(ResourceIds.string.ws_wipe_all_entry_title);
        clickable = true;
    }

    @Override
    public String getFeatureName() {
        return "Wipe";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Held in a final local so the anonymous button listeners can use it.
        final Activity activity = getActivity();
        Dialog dialog = null;

        switch (id) {
            case 1:
                AppAlertDialog.Builder versionBuilder = new AppAlertDialog.Builder(activity);
                versionBuilder.setStyle(0);
                versionBuilder.setTitle(ResourceIds.string.ws_wipe_all_data_confirm_popup_title);
                versionBuilder.setMessage(ResourceIds.string.ws_wipe_all_data_confirm_subtitle);
                // The backup-and-wipe button appears only when the backup feature is enabled;
                // otherwise dialog 1 has just the wipe and cancel buttons.
                if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity().getApplicationContext())) {
                    versionBuilder.setPositiveButton(ResourceIds.string.ws_bkup_and_wipe, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is cleared and then set again around showDialog(2),
                                    // so it stays true while the follow-up dialog is visible.
                                    dialog.dismiss();
                                    anyDialogDisplayed = false;
                                    showDialog(2);
                                    anyDialogDisplayed = true;
                                }
                            });
                }
                // Wipes right away with no backup; webAccessAllowed is true, so the offline check
                // cannot block it.
                versionBuilder.setNeutralButton(ResourceIds.string.ws_wipeall_no_bkup, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runWipeCommand(activity, false, true);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                versionBuilder.setNegativeButton(ResourceIds.string.ws_cancel, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                                Toast.makeText(activity, ResourceIds.string.ws_wipe_cancelled, Toast.LENGTH_SHORT).show();
                            }
                        });
                dialog = versionBuilder.create();
                break;
            case 2:
                // Both buttons of dialog 2 run a backup-and-wipe; the positive one allows web
                // access, and the negative one does not, so it hits dialog 3 when offline.
                AppAlertDialog.Builder generateBkupAndWipe = new AppAlertDialog.Builder(activity);
                generateBkupAndWipe.setStyle(0);
                generateBkupAndWipe.setMessage(ResourceIds.string.ws_confirm_wipe_popup_text);
                generateBkupAndWipe.setPositiveButton(ResourceIds.string.ws_wipe_no_bkup, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runWipeCommand(activity, true, true);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                generateBkupAndWipe.setNegativeButton(ResourceIds.string.ws_cancel_wipe, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runWipeCommand(activity, true, false);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                dialog = generateBkupAndWipe.create();
                break;
            case 3:
                // Shown by runWipeCommand when an offline backup is not allowed to use web access;
                // OK only closes it.
                AppAlertDialog.Builder errorBarBuilder = new AppAlertDialog.Builder(activity);
                errorBarBuilder.setStyle(0);
                errorBarBuilder.setMessage(ResourceIds.string.ws_error_no_internet);
                errorBarBuilder.setPositiveButton(ResourceIds.string.ok_string, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                dialog = errorBarBuilder.create();
                break;
            case 4:
                // Shown by runWipeCommand when a backup is already running; OK only closes it.
                AppAlertDialog.Builder progressBarBuilder = new AppAlertDialog.Builder(activity);
                progressBarBuilder.setStyle(0);
                progressBarBuilder.setMessage(ResourceIds.string.ws_backup_in_progress_popup_text);
                progressBarBuilder.setPositiveButton(ResourceIds.string.ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                dialog = progressBarBuilder.create();
                break;
            default:
                // Ids other than 1 to 4 are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    @SuppressLint("InlinedApi")
    public String[] getRequiredPermissions() {
        // Without an attached activity, telephony hardware cannot be checked, so no permissions
        // are requested.
        FragmentActivity act = getActivity();
        if (act == null)
            return new String[]{};
        List<String> perms = new ArrayList<String>();
        perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
        perms.add("android.permission.WRITE_CONTACTS");
        perms.add("android.permission.READ_CONTACTS");

        // Call log and SMS permissions are requested only on devices with telephony hardware.
        if (CommonPhoneUtils.hasTelephonyHardware(act)) {
            perms.add("android.permission.READ_CALL_LOG");
            perms.add("android.permission.WRITE_CALL_LOG");
            perms.add("android.permission.READ_SMS");
        }
        return perms.toArray(new String[]{});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set the common background image.
        setBackgroundImage(ResourceIds.drawable.bg_entry_last);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 11 with result code 999 opens confirmation dialog 1; every other result
        // goes to the superclass.
        if (requestCode == 11) {
            if (resultCode == 999) {
                showDialog(1);
                anyDialogDisplayed = true;
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the dialog flag so that, after recreation, the next click still goes through
        // the PIN screen.
        if (outState != null) {
            outState.putBoolean(dialogStateKey, anyDialogDisplayed);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a first creation there is no bundle, so the flag keeps its default of false.
        if (savedInstanceState != null) {
            anyDialogDisplayed = savedInstanceState.getBoolean(dialogStateKey);
        }
    }
}
