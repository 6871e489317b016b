/*
 * Runs the screen that wipes the app's local data, gated by a six-digit PIN when the app is
 * activated and a PIN is required. onCreate builds the form, and a correct PIN (or no PIN
 * requirement) leads to startClearDataFlow. That method either asks the server to disconnect
 * through a DC command under a timeout and then calls cleanupData, or calls clearDataLocally
 * directly. Both cleanup paths run on a background executor, delete files and preferences, then
 * post a result dialog on the UI thread. The clearingData and displayMessage fields carry state
 * across the dialogs, onPause and instance save and restore; dismissing a result dialog, or
 * pausing during clearing, finishes all activities and kills the process.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.alvavo.csp.services.CSPSchedulerService;
import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.zenrivio.activitystack.ActivityStackManager;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.commands.Commands;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.service.GcmIntentService;
import com.zenrivio.res.ResourceIds;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.TextOutput;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.DisconnectCommand;
import com.ixsarix.core.Job;
import com.ixsarix.core.TimeoutThread;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.StorageHelper;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.sms.ServerRequestSender;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.wearable.utils.WearableHelper;

import java.io.File;
import java.util.Locale;

/**
 * Implements several host and listener interfaces so the PIN-attempt limiter, the forgot-PIN link
 * and the timeout thread can call back into this screen.
 */
public class ManageSpaceActivity extends BaseActivity implements ActionBarHost, ActivityPluginHost, TextOutput, ForgotPinListener, TimeoutThread.ExitListener, TimeoutThread.Observer {
    private static final String LOG_TAG = "ManageSpaceActivity";
    /**
     * Holds this instance, set in the constructor, so anonymous Runnables and the background
     * cleanup can reach the Activity as a Context.
     */
    private final Activity activity;
    private AppConfigStore appDataStorage;
    /**
     * True while a cleanup is running or its finish-on-dismiss dialog is up; onPause checks it to
     * end the process, and the dialog listeners clear it before finishing.
     */
    private boolean clearingData;
    private Dialog dialog;
    /**
     * Name of the Constants.DialogID currently shown, or null; saved in the instance state and
     * used by onResume to rebuild a dialog lost on recreation.
     */
    private String displayMessage;
    private View errorBanner;
    private TextView errorText;
    private ForgotPinTextView forgotPinLink;
    /**
     * Static, so it is shared by every instance; onCreate replaces it and registers this screen as
     * a listener, and onDestroy removes that listener.
     */
    static LimitPINAttemptsUtils limitPinAttempts;
    private CommandSender mCommand;
    /**
     * Progress dialog shown while data is clearing; dismissed by the result paths, the timeout
     * error path and onDestroy.
     */
    ProgressDialog mDialog;
    private RelativeLayout mLayout;
    private View messageBanner;
    /**
     * String resource id of the last PIN error, or -1 when there is none.
     */
    private int pinErrorCode;
    /**
     * Set in onCreate; together with the activation state it decides whether the PIN form is shown
     * and whether submit checks a PIN.
     */
    private boolean pinRequired;
    /**
     * Guards the server disconnect request started in resetMmsFromClient.
     */
    private TimeoutThread resetTimeoutThread;
    /**
     * Expected PIN length in characters.
     */
    final int pinLength;

    /**
     * Starts with no dialog, no PIN error (-1), no cleanup running and no PIN requirement;
     * onCreate sets the real requirement.
     */
    public ManageSpaceActivity() {
        this.dialog = null;
        this.displayMessage = null;
        this.activity = this;
        this.pinLength = 6;
        this.pinErrorCode = -1;
        this.clearingData = false;
        this.pinRequired = false;
    }

    /**
     * Builds the result dialog for the given id and records its name so it survives recreation.
     * With finishOnDismiss true, a button click or a dismissal clears clearingData, finishes the
     * screen and kills the process. Setting clearingData here also makes onPause do the same if
     * the user leaves while the dialog is up.
     */
    private void showDialog(Context ctx, Constants.DialogID id, final boolean finishOnDismiss) {
        this.displayMessage = id.toString();
        this.clearingData = finishOnDismiss;
        this.dialog = DisplayUtils.createDialog(ctx, id, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ManageSpaceActivity.this.displayMessage = null;
                if (finishOnDismiss) {
                    ManageSpaceActivity.this.clearingData = false;
                    ManageSpaceActivity.this.finish();
                    ManageSpaceActivity.this.killAppProcesses();
                }
            }
        });
        // Dismissals that happen while the activity is already finishing, such as the one
        // onDestroy triggers, are ignored so they do not start the finish-and-kill sequence again.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!ManageSpaceActivity.this.isFinishing()) {
                    ManageSpaceActivity.this.displayMessage = null;
                    if (finishOnDismiss) {
                        ManageSpaceActivity.this.clearingData = false;
                        ManageSpaceActivity.this.finish();
                        ManageSpaceActivity.this.killAppProcesses();
                    }
                }
            }
        });
        // Touching outside cannot close the dialog, so the user has to use its button.
        this.dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Turns focus on or off for the submit and cancel buttons, the forgot-PIN link and the PIN
     * field, skipping any view that is not found; onStatusChanged uses it to lock and unlock the
     * form.
     */
    private void setControlsFocusable(boolean focusable, ViewGroup vgroup) {
        EditText pinEditText = (EditText) findViewById(ResourceIds.id.EditTextPIN);
        Button btnSubmit = (Button) findViewById(ResourceIds.id.btn_submit);
        Button btnCancel = (Button) findViewById(ResourceIds.id.btn_cancel);
        if (btnSubmit != null) {
            btnSubmit.setFocusable(focusable);
        }
        if (btnCancel != null) {
            btnCancel.setFocusable(focusable);
        }
        if (this.forgotPinLink != null) {
            this.forgotPinLink.setFocusable(focusable);
        }
        if (pinEditText != null) {
            pinEditText.setFocusable(focusable);
            pinEditText.setFocusableInTouchMode(focusable);
            pinEditText.setClickable(focusable);
        }
    }

    /**
     * Called from the cleanupData worker thread. It finishes every other activity, then on the UI
     * thread closes the progress dialog and shows the result dialog for id in finish-on-dismiss
     * mode, unless this screen is already finishing.
     */
    private void showDialogAfterCleanup(final Constants.DialogID id) {
        new ActivityStackManager(this).finishActivities(new ActivityStackTarget.AllExcept(this));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ManageSpaceActivity.this.mDialog != null && ManageSpaceActivity.this.mDialog.isShowing()) {
                    ManageSpaceActivity.this.mDialog.dismiss();
                }
                if (ManageSpaceActivity.this.activity != null && !ManageSpaceActivity.this.activity.isFinishing()) {
                    ManageSpaceActivity.this.showDialog(ManageSpaceActivity.this.activity, id, true);
                }
            }
        });
    }

    /**
     * Enables or disables the PIN field; disabling also empties it, so a partial PIN is not kept
     * while input is blocked.
     */
    private void setPinFieldEnabled(boolean enabled) {
        EditText pinField = (EditText) findViewById(ResourceIds.id.edittext_pin);
        pinField.setFocusable(enabled);
        pinField.setFocusableInTouchMode(enabled);
        pinField.setClickable(enabled);
        if (!enabled) {
            pinField.setText("");
            pinField.setEnabled(false);
            return;
        }
        pinField.setEnabled(true);
    }

    /**
     * Checks the entered PIN. A correct PIN resets the attempt counter, hides the error banner and
     * starts clearing. A correct temporary PIN opens the change-PIN screen first, whose result
     * comes back through handleActivityResult. Any other result goes to the attempt limiter, and
     * the banner here is updated only when onPinAttempt returns false.
     */
    private void checkPin(String pin) {
        int iRet;
        PINUtils.PIN_CHECK pinCheckRet = PINUtils.verifyPin(pin);
        if (PINUtils.PIN_CHECK.CORRECT_PIN == pinCheckRet) {
            if (limitPinAttempts != null) {
                limitPinAttempts.reset();
            }
            this.errorBanner.setVisibility(8);
            startClearDataFlow();
        } else if (PINUtils.PIN_CHECK.TEMP_PIN_CORRECT == pinCheckRet) {
            startChangePinActivity(pin);
        } else if (limitPinAttempts != null && !limitPinAttempts.onPinAttempt(pinCheckRet, pin)) {
            this.pinErrorCode = PINUtils.getErrorStringId(pinCheckRet);
            View view = this.errorBanner;
            // The banner is made visible (0) when there is an error string or at least one failed
            // attempt, and gone (8) otherwise.
            if (-1 != this.pinErrorCode || limitPinAttempts.getFailedAttempts() > 0) {
                iRet = 0;
            } else {
                iRet = 8;
            }
            view.setVisibility(iRet);
            if (-1 != this.pinErrorCode) {
                this.errorText.setText(this.pinErrorCode);
            }
        }
    }

    /**
     * Sends a request built for the "/notification/" path through the WearableHelper singleton;
     * startClearDataFlow calls it before clearing begins.
     */
    private void sendWearableAction() {
        WearableHelper wearableHelper = WearableHelper.getInstance();
        com.google.android.gms.wearable.o request = com.google.android.gms.wearable.o.a("/notification/");
        request.a().a("action", 15);
        wearableHelper.sendData(this, request);
    }

    /**
     * Asks the server to disconnect this client by sending a DC command. When a response or
     * failure arrives, local data is cleared either way: a confirmed disconnect leads to the
     * server-success dialog, anything else to the server-fail dialog. A timeout thread is started
     * before the send so a missing reply can be cut short in timeoutThreadExit.
     */
    private void resetMmsFromClient() {
        this.mCommand = new CommandSender(this, false);
        Command cmdDc = CommandManager.getInstance(this).createCommand(Commands.DC.toString());
        this.mCommand.addCommand(cmdDc);
        this.mCommand.setListener(new CommandResponseListener() {
            @Override
            public void onResponded(Command[] command, String result) {
                boolean success;
                String strReply;
                if (LogFacade.isLoggable(ManageSpaceActivity.LOG_TAG, 3)) {
                    LogFacade.debug(ManageSpaceActivity.LOG_TAG, "onResponded called reply:" + result);
                }
                // A parsed DisconnectCommand in the response array is preferred; the first one
                // found decides the result.
                DisconnectCommand disconnectCmdRe = null;
                if (command != null) {
                    for (Command cmd : command) {
                        if (cmd != null && (cmd instanceof DisconnectCommand)) {
                            disconnectCmdRe = (DisconnectCommand) cmd;
                            break;
                        }
                    }
                }
                if (disconnectCmdRe != null) {
                    success = disconnectCmdRe.isSuccess();
                    if (LogFacade.isLoggable(ManageSpaceActivity.LOG_TAG, 3)) {
                        LogFacade.debug(ManageSpaceActivity.LOG_TAG, "onResponded success :" + success);
                    }
                } else if (result != null) {
                    int indexFirstSpace = result.indexOf(" ");
                    if (indexFirstSpace != -1) {
                        strReply = result.substring(0, indexFirstSpace);
                    } else {
                        strReply = result;
                    }
                    if (Commands.DC.toString().toLowerCase(Locale.ENGLISH).equals(strReply)) {
                        int iErrorCode = result.indexOf(DisconnectCommand.Keys.err.toString());
                        if (iErrorCode != -1) {
                            // The error code is the single character right after the "err" key and its separator
                            String strErrorCode = result.substring(DisconnectCommand.Keys.err.toString().length() + iErrorCode + 1, DisconnectCommand.Keys.err.toString().length() + iErrorCode + 2);
                            // Only the character 0 counts as success. For example, with a
                            // three-character key found at index 3, characters 7 to 8 are read, so
                            // a reply with 0 there succeeds and any other character fails.
                            if (!TextUtils.isEmpty(strErrorCode) && strErrorCode.equalsIgnoreCase("0")) {
                                success = true;
                            } else {
                                success = false;
                            }
                            if (LogFacade.isLoggable(ManageSpaceActivity.LOG_TAG, 3)) {
                                LogFacade.debug(ManageSpaceActivity.LOG_TAG, "onResponded - commands[] is null but reply is correct, success :" + success);
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
                // Both outcomes clear local data; only the dialog shown afterwards differs.
                if (true == success) {
                    ManageSpaceActivity.this.cleanupData(Constants.DialogID.RESET_MMS_SERVER_SUCCESS_CLIENT_SUCCESS);
                } else {
                    ManageSpaceActivity.this.cleanupData(Constants.DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);
                }
            }

            // A failed send still clears local data, and the result is reported with the
            // server-fail dialog.
            @Override
            public void onFailed(Command[] command, int arg1) {
                if (LogFacade.isLoggable(ManageSpaceActivity.LOG_TAG, 3)) {
                    LogFacade.debug(ManageSpaceActivity.LOG_TAG, "onFailed called error:" + arg1);
                }
                ManageSpaceActivity.this.cleanupData(Constants.DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);
            }
        });
        // The timeout value is the configured server timeout times 2000; for example, a setting of
        // 30 gives 60000. This screen is passed as both the exit listener and the observer.
        this.resetTimeoutThread = new TimeoutThread(ConfigManager.getInstance(this).getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 2000, 0, this, this);
        this.resetTimeoutThread.start();
        // The command is sent only after the timer is running, so the timeout covers the whole
        // request.
        this.mCommand.send();
    }

    /**
     * Posted to the UI thread because timeoutThreadExit may be called from another thread. It
     * closes the progress dialog and shows a toast, leaving the screen open with no data cleared.
     */
    private void showResetServerError() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ManageSpaceActivity.this.mDialog.dismiss();
                DisplayUtils.showToast(ManageSpaceActivity.this.getApplicationContext(), Constants.ToastID.RESET_MMS_SERVER_ERROR);
            }
        });
    }

    /**
     * Completion step for clearDataLocally. It finishes every other activity, then on the UI
     * thread closes the progress dialog and shows CLEARED_DATA in finish-on-dismiss mode. It also
     * resets the watch-connection-once flag and disconnects the wearable helper.
     */
    private void onDataClearedUi() {
        new ActivityStackManager(this).finishActivities(new ActivityStackTarget.AllExcept(this));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ManageSpaceActivity.this.mDialog != null && ManageSpaceActivity.this.mDialog.isShowing()) {
                    ManageSpaceActivity.this.mDialog.dismiss();
                }
                if (ManageSpaceActivity.this.activity != null && !ManageSpaceActivity.this.activity.isFinishing()) {
                    ManageSpaceActivity.this.showDialog(ManageSpaceActivity.this.activity, Constants.DialogID.CLEARED_DATA, true);
                    StateManager.getInstance(ManageSpaceActivity.this.activity).setWatchConnectionOnce(false);
                    ManageSpaceActivity.this.unregisterWearableListener();
                }
            }
        });
    }

    /**
     * Finishes all activities including this one, stops the three client services and kills the
     * current process; code after this call cannot be relied on to run.
     */
    private void killAppProcesses() {
        new ActivityStackManager(this).finishActivities(ActivityStackTarget.ALL);
        stopService(new Intent(getApplicationContext(), CSPClientService.class));
        stopService(new Intent(getApplicationContext(), CSPSchedulerService.class));
        stopService(new Intent(getApplicationContext(), GcmIntentService.class));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void unregisterWearableListener() {
        WearableHelper.getInstance().disconnect(this);
    }

    /**
     * Handles the change-PIN screen started with request code 1. Only a result code of 3 continues
     * to clearing; a result of -1 (Activity.RESULT_OK) and all other codes do nothing.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "requestCode = " + requestCode + "resultCode = " + resultCode);
        }
        if (resultCode != -1) {
            switch (requestCode) {
                case 1:
                    if (resultCode == 3) {
                        LogFacade.debug(LOG_TAG, "Change Pin successfully");
                        startClearDataFlow();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Status callback. Code 2 hides the message banner and makes the form unfocusable. Code 3
     * shows the error text if one is given, hides the banner otherwise, and makes the form
     * focusable again. Other codes are ignored.
     */
    @Override
    public void onStatusChanged(int errorCode, String error) {
        switch (errorCode) {
            case 2:
                this.messageBanner.setVisibility(8);
                setControlsFocusable(false, this.mLayout);
                return;
            case 3:
                if (error == null) {
                    this.messageBanner.setVisibility(8);
                } else {
                    ((TextView) this.messageBanner.findViewById(ResourceIds.id.pm_errorText)).setText(error);
                    this.messageBanner.setVisibility(0);
                }
                setControlsFocusable(true, this.mLayout);
                return;
            default:
                return;
        }
    }

    /**
     * Clearing path used after a server disconnect attempt. On a background thread it marks
     * clearingData, resets the service manager, removes device admin if active, deletes data
     * directory contents and resets preferences, then hands id to showDialogAfterCleanup. The file
     * step sits in a try block, so an error there is logged and the preference reset and the
     * dialog still happen.
     */
    protected void cleanupData(final Constants.DialogID id) {
        BackgroundExecutor.executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                // Set first, so leaving the screen during cleanup makes onPause end the process.
                ManageSpaceActivity.this.clearingData = true;
                ServiceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).reset2();
                if (DeviceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).isAdminActive()) {
                    DeviceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).removeAdmin();
                }
                try {
                    LogFacade.debug(ManageSpaceActivity.LOG_TAG, "*****Start cleanup file*****");
                    ApplicationInfo info = ManageSpaceActivity.this.getApplicationContext().getPackageManager().getApplicationInfo(ManageSpaceActivity.this.getApplicationContext().getPackageName(), 0);
                    File[] childrens = new File(info.dataDir).listFiles();
                    // Delete everything in the data directory except the native libraries and the files folder
                    for (File item : childrens) {
                        // The match is by substring, so any entry whose name contains lib or files
                        // anywhere is also kept.
                        if (!item.getName().contains("lib") && !item.getName().contains("files")) {
                            CommonPhoneUtils.deleteRecursively(item);
                        }
                    }
                    // The res folder inside the kept files directory is removed separately.
                    CommonPhoneUtils.deleteRecursively(new File(ManageSpaceActivity.this.activity.getFilesDir().getAbsolutePath() + "/res"));
                    BrandManager.deleteBrandingFiles(ManageSpaceActivity.this.activity);
                    SecurityQuestionUserTipSchedulerTask.schedule(ManageSpaceActivity.this.activity);
                    ((NotificationManager) ManageSpaceActivity.this.getSystemService("notification")).cancel(Constants.NOTIFICATION_ID);
                } catch (Exception e2) {
                    LogFacade.warn(ManageSpaceActivity.LOG_TAG, "exception ", e2);
                }
                // Preferences are cleared and the StateManager is re-initialised even when file
                // deletion threw.
                StateManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).clearPrefs();
                StateManager.initInstance(ManageSpaceActivity.this.getApplicationContext());
                ManageSpaceActivity.this.showDialogAfterCleanup(id);
            }
        });
    }

    /**
     * No-op; single lines are not displayed on this screen.
     */
    @Override
    public void writeLine(String strLineDisplay) {
    }

    /**
     * Shows a message in the error banner, or hides the banner when the message is null; posted to
     * the UI thread because the caller may be on another thread.
     */
    @Override
    public void append(final CharSequence strMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (strMsg != null) {
                    ManageSpaceActivity.this.errorBanner.setVisibility(0);
                    ManageSpaceActivity.this.errorText.setText(strMsg);
                    return;
                }
                ManageSpaceActivity.this.errorBanner.setVisibility(8);
            }
        });
    }

    /**
     * Opens the change-PIN screen with the temporary PIN as an extra, using request code 1, which
     * handleActivityResult checks.
     */
    protected void startChangePinActivity(String mTempPin) {
        Intent startIntent = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.getIntent(getApplicationContext());
        startIntent.putExtra("com.ixsarix.temp_pin", mTempPin);
        startActivityForResult(startIntent, 1);
    }

    /**
     * Timer callback that acts only for id 1. It cancels the pending command job and detaches the
     * response listener, so a late reply cannot start cleanup, then reports the server error.
     */
    @Override
    public void timeoutThreadExit(int id) {
        LogFacade.debug(LOG_TAG, "timeoutThreadExit happened : id" + id);
        if (1 == id) {
            if (this.mCommand != null) {
                Job mJob = this.mCommand.getJob();
                if (mJob != null) {
                    mJob.cancel();
                }
                this.mCommand.setListener((CommandResponseListener) null);
            }
            showResetServerError();
        }
    }

    @Override
    public void onRowChanged(int row) {
    }

    /**
     * Posts the PIN field enable or disable to the UI thread, since this callback may arrive off
     * it.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ManageSpaceActivity.this.setPinFieldEnabled(enabled);
            }
        });
    }

    /**
     * Starts the clear: it notifies the wearable, shows a progress dialog with the app name, then
     * picks a path. With DISCONNECT_FROM_CLIENT on, an activated device with network asks the
     * server first, and without network or activation it clears at once and reports server
     * failure. With the setting off, clearDataLocally runs and shows CLEARED_DATA.
     */
    protected void startClearDataFlow() {
        sendWearableAction();
        this.mDialog = ProgressDialog.show(this.activity, "", StringUtils.formatTemplate(getString(ResourceIds.string.ws_clearing_data), new String[]{this.appDataStorage.getApplicationName()}));
        boolean reset = false;
        boolean lIsResetMMSFromClientEnabled = ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration.DISCONNECT_FROM_CLIENT);
        boolean lIsActivated = StateManager.getInstance(this).isActivated();
        if (LogFacade.isLoggable(LOG_TAG, 3)) {
            LogFacade.debug(LOG_TAG, "reset isResetMMSFromClientEnabled :" + lIsResetMMSFromClientEnabled + " isActivated: " + lIsActivated);
        }
        if (lIsResetMMSFromClientEnabled) {
            boolean lNetworkConnected = ServerRequestSender.isNetworkConnected(this);
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "reset - lNetworkConnected :" + lNetworkConnected);
            }
            // Example: network up but the device not activated leaves reset false, so cleanupData
            // runs with the server-fail dialog.
            if (lNetworkConnected && lIsActivated) {
                reset = true;
            }
            if (reset) {
                resetMmsFromClient();
                return;
            } else {
                cleanupData(Constants.DialogID.RESET_MMS_SERVER_FAIL_CLIENT_SUCCESS);
                return;
            }
        } else {
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "reset no disconnect go with normal flow :");
            }
            clearDataLocally();
        }
    }

    /**
     * Same cleanup steps as cleanupData, but it ends with onDataClearedUi, which shows
     * CLEARED_DATA and disconnects the wearable helper. A change to the deletion steps has to be
     * made in both methods.
     */
    protected void clearDataLocally() {
        BackgroundExecutor.executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                // Set first, so onPause ends the process if the user leaves in the middle of
                // cleanup.
                ManageSpaceActivity.this.clearingData = true;
                ServiceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).reset2();
                if (DeviceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).isAdminActive()) {
                    DeviceManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).removeAdmin();
                }
                try {
                    LogFacade.debug(ManageSpaceActivity.LOG_TAG, "*****Start cleanup file*****");
                    ApplicationInfo info = ManageSpaceActivity.this.getApplicationContext().getPackageManager().getApplicationInfo(ManageSpaceActivity.this.getApplicationContext().getPackageName(), 0);
                    File[] childrens = new File(info.dataDir).listFiles();
                    // Delete everything in the data directory except the native libraries and the files folder
                    for (File item : childrens) {
                        // Substring match: any entry with lib or files anywhere in its name is
                        // kept.
                        if (!item.getName().contains("lib") && !item.getName().contains("files")) {
                            CommonPhoneUtils.deleteRecursively(item);
                        }
                    }
                    CommonPhoneUtils.deleteRecursively(new File(ManageSpaceActivity.this.activity.getFilesDir().getAbsolutePath() + "/res"));
                    BrandManager.deleteBrandingFiles(ManageSpaceActivity.this.activity);
                    SecurityQuestionUserTipSchedulerTask.schedule(ManageSpaceActivity.this.activity);
                    ((NotificationManager) ManageSpaceActivity.this.getSystemService("notification")).cancel(Constants.NOTIFICATION_ID);
                } catch (Exception e2) {
                    LogFacade.warn(ManageSpaceActivity.LOG_TAG, "exception ", e2);
                }
                // Runs even if the file step threw.
                StateManager.getInstance(ManageSpaceActivity.this.getApplicationContext()).clearPrefs();
                StateManager.initInstance(ManageSpaceActivity.this.getApplicationContext());
                ManageSpaceActivity.this.onDataClearedUi();
            }
        });
    }

    /**
     * Back first closes the forgot-PIN popup if it is showing and consumes the press; otherwise
     * default handling applies.
     */
    @Override
    public boolean handleBackPressed() {
        if (this.forgotPinLink == null || !this.forgotPinLink.isPopupShowing()) {
            return super.handleBackPressed();
        }
        this.forgotPinLink.dismissPopup();
        return true;
    }

    /**
     * Sets up the screen, or finishes at once when the app is locked on restart or manage-space is
     * not allowed. A PIN is required when activation-PIN features or CREATE_ASK_PIN are enabled
     * and silent activation is off. The PIN form is shown only if the app is also activated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appDataStorage = AppConfigStore.initBuddyUri(getApplicationContext());
        if (this.appDataStorage.isLockOnRestart()) {
            LogFacade.debug(LOG_TAG, "***Device is locked user trying to clean the data***");
            finish();
            return;
        } else if (!StorageHelper.getInstance(getApplicationContext()).isManageSpaceAllowed()) {
            LogFacade.debug(LOG_TAG, "***ManageSpace Not allowed***");
            finish();
            return;
        } else {
            ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
            if ((StateManager.getInstance(getApplicationContext()).isActivationPinFeaturesEnabled() || cm.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN)) && !cm.isSilentActivationEnabled()) {
                this.pinRequired = true;
            }
            setContentView(ResourceIds.layout.clear_data);
            // Sizes the logo view to its drawable's intrinsic width and height.
            View image = findViewById(ResourceIds.id.logo);
            if (image != null && (image instanceof ImageView)) {
                Drawable draw = ((ImageView) image).getDrawable();
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.height = draw.getIntrinsicHeight();
                params.width = draw.getIntrinsicWidth();
                image.setLayoutParams(params);
            }
            this.forgotPinLink = (ForgotPinTextView) findViewById(ResourceIds.id.ForgotPinLink);
            this.forgotPinLink.setListener(this);
            this.messageBanner = findViewById(ResourceIds.id.msgBanner);
            // A brand drawable, when one is returned, replaces the logo image.
            Drawable drawBank = BrandManager.getBrandDrawable(getApplicationContext(), 2);
            if (drawBank != null) {
                ((ImageView) image).setImageDrawable(drawBank);
            }
            // The label asks for the PIN only when the app is activated and a PIN is required.
            String msgEnterPin = (!this.appDataStorage.isActivated() || !this.pinRequired) ? getString(ResourceIds.string.ws_clear_data) : getString(ResourceIds.string.ws_enter_pin_clear_data);
            ((TextView) findViewById(ResourceIds.id.LabelClearData)).setText(StringUtils.formatTemplate(msgEnterPin, new String[]{this.appDataStorage.getApplicationName()}));
            final Button btnSubmit = (Button) findViewById(ResourceIds.id.btn_submit);
            final EditText pinEditText = (EditText) findViewById(ResourceIds.id.edittext_pin);
            // Without the PIN form, the field and the forgot-PIN link are hidden and submit goes
            // straight to clearing.
            if (!this.appDataStorage.isActivated() || !this.pinRequired) {
                pinEditText.setVisibility(8);
                this.forgotPinLink.setVisibility(8);
            } else {
                pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Proceeds only for a key event whose action is 0 (ACTION_DOWN), 66 or
                        // 160, or for the done action (6); anything else is consumed with no
                        // effect.
                        if (!(event != null && (event.getAction() == 0 || event.getAction() == 66 || event.getAction() == 160) || actionId == 6)) {
                            return true;
                        }
                        // A full six-character PIN is checked at once; a shorter one hides the
                        // keyboard and keeps submit disabled.
                        if (pinEditText.getText().toString().length() == 6) {
                            ManageSpaceActivity.this.checkPin(pinEditText.getText().toString());
                            return true;
                        }
                        ((InputMethodManager) ManageSpaceActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(pinEditText.getApplicationWindowToken(), 2);
                        btnSubmit.setEnabled(false);
                        btnSubmit.setFocusable(false);
                        return true;
                    }
                });
                // Submit starts disabled and stays so until the field holds six characters; until
                // then, focus moving down from the forgot-PIN link goes to cancel.
                btnSubmit.setEnabled(false);
                btnSubmit.setFocusable(false);
                this.forgotPinLink.setNextFocusDownId(ResourceIds.id.btn_cancel);
                pinEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // This sees the text before the edit, so its state can be briefly out of
                        // date, and afterTextChanged then sets the final state. Example: typing
                        // the sixth digit, this sees 5 and disables submit, then afterTextChanged
                        // sees 6 and enables it.
                        if (s.length() == 6) {
                            ManageSpaceActivity.this.forgotPinLink.setNextFocusDownId(ResourceIds.id.btn_submit);
                            btnSubmit.setEnabled(true);
                            btnSubmit.setFocusable(true);
                            return;
                        }
                        btnSubmit.setEnabled(false);
                        btnSubmit.setFocusable(false);
                        ManageSpaceActivity.this.forgotPinLink.setNextFocusDownId(ResourceIds.id.btn_cancel);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Decides the final state from the edited text: six characters enable
                        // submit and route focus down to it, and anything else disables it.
                        if (s.length() == 6) {
                            btnSubmit.setEnabled(true);
                            btnSubmit.setFocusable(true);
                            ManageSpaceActivity.this.forgotPinLink.setNextFocusDownId(ResourceIds.id.btn_submit);
                            return;
                        }
                        btnSubmit.setEnabled(false);
                        btnSubmit.setFocusable(false);
                        ManageSpaceActivity.this.forgotPinLink.setNextFocusDownId(ResourceIds.id.btn_cancel);
                    }
                });
            }
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same gate as the form setup: the PIN is checked only if the app is activated
                    // and a PIN is required, otherwise clearing starts directly.
                    if (ManageSpaceActivity.this.appDataStorage.isActivated() && ManageSpaceActivity.this.pinRequired) {
                        ManageSpaceActivity.this.checkPin(pinEditText.getText().toString());
                    } else {
                        ManageSpaceActivity.this.startClearDataFlow();
                    }
                }
            });
            ((Button) findViewById(ResourceIds.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManageSpaceActivity.this.finish();
                }
            });
            this.mLayout = (RelativeLayout) findViewById(ResourceIds.id.outerParentManageSpaceLayout);
            // errorBanner and messageBanner are both found by msgBanner, so they are the same
            // view, shared by onStatusChanged and the PIN error paths.
            this.errorBanner = findViewById(ResourceIds.id.msgBanner);
            this.errorText = (TextView) this.errorBanner.findViewById(ResourceIds.id.pm_errorText);
            // Registers this screen for attempt-limit updates and refreshes the limiter so its
            // current state is reported right away.
            limitPinAttempts = LimitPINAttemptsUtils.getInstance((Context) this);
            limitPinAttempts.addListener((TextOutput) this);
            limitPinAttempts.refreshState();
            return;
        }
    }

    /**
     * Removes this screen from the shared limiter and closes both dialogs, so no window outlives
     * the activity.
     */
    @Override
    protected void onDestroy() {
        LogFacade.debug(LOG_TAG, "onDestroy");
        if (limitPinAttempts != null) {
            limitPinAttempts.removeListener(this);
        }
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The home item is consumed with no navigation, keeping the user on this screen.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * If a cleanup is running or its finish-on-dismiss dialog is up, leaving the screen finishes
     * everything and kills the process.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.clearingData) {
            this.clearingData = false;
            finish();
            killAppProcesses();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending dialog name; onResume then rebuilds the dialog.
        this.displayMessage = savedInstanceState.getString("BUNDLE_DISPLAY_MSG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogFacade.debug(LOG_TAG, "onResume");
        // Registers again on every resume, since onCreate does not run again when the screen
        // returns.
        if (limitPinAttempts != null) {
            limitPinAttempts.addListener((TextOutput) this);
            limitPinAttempts.refreshState();
        }
        // Rebuilds the saved dialog only when none is showing. Only CLEARED_DATA is rebuilt in
        // finish-on-dismiss mode, so a restored server-result dialog does not end the process when
        // dismissed.
        if ((this.dialog == null || !this.dialog.isShowing()) && this.displayMessage != null) {
            Constants.DialogID id = Constants.DialogID.valueOf(this.displayMessage);
            if (id != null) {
                showDialog(this, id, id.equals(Constants.DialogID.CLEARED_DATA));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null name is saved, so a missing key in the bundle means no dialog was
        // showing.
        if (this.displayMessage != null) {
            outState.putString("BUNDLE_DISPLAY_MSG", this.displayMessage);
        }
    }
}
