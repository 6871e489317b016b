/*
 * Keeps the server and any pending SMS work in step with the user's SMS approval setting.
 * getInstance creates one instance bound to the application context and registers it as a listener
 * on the "QuaveVexAppConfig" preferences. onSharedPreferenceChanged reacts only to the
 * "sms_approved_by_user" key: it uploads the current track-activation state unless the change came
 * from the server, then tries to send a pending auth SIM. The pending track SIM state flag in
 * AppConfigStore is set when the upload cannot happen or fails and cleared when the server
 * responds, so a later call to the public sendUserUpdateCommand can retry.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.commandService.NetworkManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * Process-wide singleton that reacts to "sms_approved_by_user" changes in the QuaveVexAppConfig
 * preferences: it syncs the track state to the server, then sends any pending auth SIM.
 */
public class UserSmsOptionsManager implements OnSharedPreferenceChangeListener {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads. The static reference also keeps the listener reachable, since
     * SharedPreferences holds its listeners only weakly.
     */
    private static volatile UserSmsOptionsManager instance = null;
    private Context context = null;

    private UserSmsOptionsManager(Context context) {
        this.context = context;
    }

    public static UserSmsOptionsManager getInstance(Context context) {
        if (null == instance) {
            synchronized (UserSmsOptionsManager.class) {
                if (null == instance) {
                    // Only the first caller's context is used, through its application context;
                    // contexts passed by later callers are ignored.
                    instance = new UserSmsOptionsManager(context.getApplicationContext());
                    // Registration happens once, inside the lock, so the listener is attached a
                    // single time per process.
                    instance.registerPreferenceListener();
                }
            }
        }
        return instance;
    }

    private void registerPreferenceListener() {
        context.getSharedPreferences("QuaveVexAppConfig",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    private void syncUserUpdate() {
        final boolean baseUseInfoIsAvailable = NetworkManager.isConnected(context);
        // When offline, nothing is sent and the pending flag is set so the upload can be retried
        // later.
        if (!baseUseInfoIsAvailable) {
            if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                LogFacade.debug("UserSmsOptionsMgr", "Pending update track sim state to"
                    + " server as net work is unavailable");
            }
            AppConfigStore.initBuddyUri(context).setHasPendingTrackSimState(true);
        } else {
            sendUserUpdateCommand(context);
        }
    }

    public static void sendUserUpdateCommand(final Context context) {
        if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
            LogFacade.debug("UserSmsOptionsMgr", "send UUCommand to server");
        }
        final Context appContext = context.getApplicationContext();
        // The track flag is read when the command is built, so the upload carries the stored state
        // at that moment.
        final boolean isTrackActivated = AppConfigStore.initBuddyUri(appContext).isTrackActivated();
        final CommandSender http = new CommandSender(appContext, false);
        WSBaseCommand baseCmd = (WSBaseCommand) CommandManager.getInstance(appContext).createCommand(Commands.UU.toString());
        // smsc carries "1" when tracking is activated and "0" otherwise.
        baseCmd.putField(UserUpdateCommand.Keys.smsc.toString(), isTrackActivated ? "1" : "0");
        http.addCommand((Command) baseCmd);
        http.setListener(new CommandListener() {
            @Override
            public void onFailed(Command[] commands, int error) {
                // A failure reported with the NO_ERROR ordinal leaves the pending flag as it was;
                // any other error code marks the state as pending.
                if (NetworkError.NO_ERROR.ordinal() != error) {
                    AppConfigStore.initBuddyUri(appContext).setHasPendingTrackSimState(true);
                }
            }

            @Override
            public void onResponded(Command[] commands, String response) {
                // Any server response counts as delivered and clears the pending flag, whatever
                // the response contains.
                AppConfigStore.initBuddyUri(appContext).setHasPendingTrackSimState(false);
            }
        });
        http.send();
    }

    private void sendPendingAuthSim() {
        // Both ConfigManager checks must be true before anything is sent; if either is false the
        // method returns without touching any pending flag.
        boolean canSendSMS = ConfigManager.getInstance(context).canReceiveCommands();
        if (!canSendSMS) {
            if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                LogFacade.debug("UserSmsOptionsMgr", "Disable send pending auth sim as canSendSMS is false");
            }
            return;
        }
        boolean canSendSMSByUserOptions = ConfigManager.getInstance(context).requiresSmsConsent();
        if (!canSendSMSByUserOptions) {
            if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                LogFacade.debug("UserSmsOptionsMgr", "Disable send pending auth sim as canSendSMSByUserOptions is false");
            }
            return;
        } else {
            AppConfigStore appConfigStore = AppConfigStore.initBuddyUri(context);
            if (appConfigStore.isHasPendingAuthSim()) {
                // Forced sends with the FA parameter need ETrack_SIM enabled and are capped by a
                // stored counter. For example, with limit 3 and count 2 the send goes out and the
                // count becomes 3; after that 3 < 3 fails and later forced sends are skipped.
                if (appConfigStore.isPendingAuthSimWithFaParam()) {
                    int forcedAuthSIMLimit = ConfigManager.getInstance(context).getIntConfig(
                            ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
                    int forcedAuthSIMCount = ConfigManager.getInstance(context).getIntConfig(
                            ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);
                    if (WSFeatureConfig.ETrack_SIM.isEnabled(context) && forcedAuthSIMCount < forcedAuthSIMLimit) {
                        if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                            LogFacade.debug("UserSmsOptionsMgr", "start sending pending auth sim with fa param by sms");
                        }
                        CommandWrapper.sendAuthSim(context, true, appConfigStore.getPendingAuthSimParam(), false, null);
                        appConfigStore.setIsPendingAuthSimWithFaParam(false);

                        ConfigManager.getInstance(context).setConfigValue(
                                ConfigManager.Configuration.FORCED_AUTHSIM_COUNT, forcedAuthSIMCount + 1);
                    } else {
                        if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                            LogFacade.debug("UserSmsOptionsMgr",
                                    "Disable sending pending auth sim as forcedAuthSIMCount >= forcedAuthSIMLimit");
                        }
                    }
                } else {
                    if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                        LogFacade.debug("UserSmsOptionsMgr", "start sending pending auth sim without fa param by sms");
                    }
                    // Without the FA parameter the send goes through sendAuthSimChecked and leaves
                    // the forced counter alone.
                    CommandWrapper.sendAuthSimChecked(context, true, appConfigStore.getPendingAuthSimParam(), false, null);
                }
                // The pending flag is cleared in both branches, even when the limit or the feature
                // check skipped the forced send, so that request is not retried here.
                appConfigStore.setHasPendingAuthSim(false);
            } else {
                if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                    LogFacade.debug("UserSmsOptionsMgr", "Has NOT pending auth sim");
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("sms_approved_by_user".equals(key)) {
            if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                LogFacade.debug("UserSmsOptionsMgr", "SMS_APPROVED_BY_USER changed");
            }
            final AppConfigStore appConfigStore = AppConfigStore.initBuddyUri(context);
            // This flag marks a change made by the server. Clearing it and skipping the upload
            // keeps the server's own change from being sent back to it.
            if (appConfigStore.isTrackActivatedChangedFromServer()) {
                if (LogFacade.isLoggable("UserSmsOptionsMgr", 3)) {
                    LogFacade.debug("UserSmsOptionsMgr", "Changing made by server, do NOT send UUCommand");
                }
                appConfigStore.setIsTrackActivatedChangedFromServer(false);
            } else {
                syncUserUpdate();
            }

            // Runs whether or not the upload above was skipped.
            sendPendingAuthSim();
        }
    }
}
