/*
 * Static helpers that build device commands (unlock, lock, auth SIM, location and alarm) and route
 * them for execution. Most helpers add the command to WSCommandService's queue first and only then
 * start the service with the HANDLE_NEW_REQ intent, so the started service finds the command
 * waiting. Auth SIM is sent either at once by SMS or later by HTTP. The HTTP case stores the
 * request in the shared authSimReceiver and registers it for connectivity changes. stopAlarm is
 * the one helper that bypasses the queue and dispatches through CommandManager directly.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.telephony.SimCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.CommandRequest;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.StorageHelper;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Sdk5Utils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class CommandWrapper {

    /**
     * One shared receiver. Each HTTP auth SIM call overwrites its pending request and listener, so
     * a second call made before connectivity arrives replaces the first request.
     */
    public static AuthSimReceiver authSimReceiver = new AuthSimReceiver();

    /**
     * The ULK command is created only to reset the lock state and is never queued. If the factory
     * returns null, neither the reset nor the clearing of the unsafe SIM time (0) and type (-1)
     * happens.
     */
    public static void onPhoneUnlocked(final Context context) {
        UnlockCommand unlockCmd = (UnlockCommand) CommandManager.getInstance(context).createCommand(
                Commands.ULK.toString());
        if (unlockCmd != null) {
            unlockCmd.resetLockState();

            LogFacade.debug("CommandWrapper", "Phone unlock, setting unsafe sim inserted time to 0");
            AppConfigStore.initBuddyUri(context).setUnsafeSimInsertedTime(0L);
            AppConfigStore.initBuddyUri(context).setUnsafeSimType(-1);
        }
    }

    /**
     * Queue first, then start the service. The same two steps are repeated in the other helpers
     * below.
     */
    public static void enqueueCommand(final Context context, final Command command) {
        WSCommandService.addCommandToExecute(command);

        // Start the Commandexecuter thread
        context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
    }

    /**
     * Builds the LK command straight from the arguments, without checking isLockEnabled or any
     * stored lock command as lockPhoneWithDelay does. The direction is not set here, so the
     * command keeps whatever the factory gave it.
     */
    public static void lockPhoneWithMessage(final Context context,
            String message,
            boolean showLockRpt,
            int lockDelayTime)
    {
        // Parameters:
        // 1. Message for phone screen
        // 2. flag for showing lock report
        LockCommand lk_cmd = (LockCommand) CommandManager
                .getInstance(context)
                .createCommand(Commands.LK.toString());

        LogFacade.debug("CommandWrapper", "The phone is about to be locked");
        // The message shown in the lock phone screen
        lk_cmd.setField(LockCommand.Keys.m.toString(), message);
        // Flag to indicate if to show lock report
        lk_cmd.setField(LockCommand.Keys.a.toString(), showLockRpt ? "1" : "0");
        // Delay time before locking the phone
        lk_cmd.setField(LockCommand.Keys.lr.toString(), "" + lockDelayTime);
        WSCommandService.addCommandToExecute(lk_cmd);

        // Start the Commandexecuter thread
        context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
    }

    /**
     * Same as lockPhoneWithDelay with a delay of 0.
     */
    public static void lockPhone(final Context context, final boolean isLocalCommand) {
        lockPhoneWithDelay(context, isLocalCommand, 0);
    }

    /**
     * Does nothing unless locking is enabled. A stored lock command is preferred. A fresh LK
     * command is built when that string is null or empty, fails to parse or parses to null. A
     * stored command is queued as parsed, so lockDelayTime and isLocalCommand affect only the
     * freshly built command.
     */
    public static void lockPhoneWithDelay(final Context context,
            final boolean isLocalCommand,
            final int lockDelayTime)
    {
        AppConfigStore dataStore = AppConfigStore.initBuddyUri(context);
        if (dataStore.isLockEnabled()) {
            LogFacade.debug("CommandWrapper", "The phone is about to be locked");

            String lockCommand = dataStore.getStoredLockCommand();
            Command lk_cmd = null;

            if (lockCommand != null && lockCommand.length() > 0) {
                try {
                    lk_cmd = CommandParser.parseCommand(context, dataStore.getStoredLockCommand(), "");
                    LogFacade.debug("CommandWrapper", "Stored command parsed successfully");
                } catch (Exception e) {
                    LogFacade.error("CommandWrapper", "Cannot parse stored lock command");
                }
            }

            // Also covers the case where parseCommand returned null without throwing.
            if (lk_cmd == null) {
                // Generate the lock screen message template superimposing the naming template
                String strMsg = dataStore.getLockScreenMessage();
                // Without a {0} placeholder the stored message is used as is and no names are
                // looked up.
                if (strMsg.contains("{0}")) {
                    String strName = dataStore.getBuddyNames(true, true);
                    // With no buddy names, the stored message is filled with the user name, or
                    // with the setup e-mail when that is empty. With names, the stored message is
                    // replaced by the ws_def_lock_msg_buddy resource, and the names are then put
                    // into that template.
                    if (strName.equals("")) {
                        LogFacade.debug("CommandWrapper", "Buddy numbers are null");
                        // Fall back to the stored user name or the setup e-mail address
                        strName = StateManager.getInstance(context).getUserName();
                        if (TextUtils.isEmpty(strName)) {
                            strName = Sdk5Utils.getSetupEmailAddress(context);
                        }
                    } else {
                        strMsg = context.getResources().getString(
                                ResourceIds.string.ws_def_lock_msg_buddy);
                    }
                    strMsg = StringUtils.formatTemplate(strMsg, new String[] {
                            strName
                    });
                }

                lk_cmd = (LockCommand) CommandManager.getInstance(context).createCommand(Commands.LK.toString());
                // The message shown in the lock phone screen
                lk_cmd.putField(LockCommand.Keys.m.toString(), strMsg);
                // Delay time before locking the phone
                lk_cmd.putField(LockCommand.Keys.lr.toString(), "" + lockDelayTime);
                // Only remote requests are marked INCOMING_FROM_SERVER. Local ones keep the
                // factory's default direction.
                if (!isLocalCommand)
                    lk_cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);
            }

            WSCommandService.addCommandToExecute(lk_cmd);
            // Start the Commandexecuter thread
            context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                    .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
        }
    }

    /**
     * Returns early when the SIM tracking feature is off. Otherwise it builds one AUTHSIM command
     * with il set to "1" or "0", may add fa and s, and wraps it in a CommandRequest. It then sends
     * by SMS when sendSms is true, or defers to the connectivity receiver when it is false.
     */
    public static void sendAuthSim(final Context context,
            boolean sendSms,
            final boolean includeImsi,
            final boolean includeSimFlag,
            final CommandService operationListener)
    {
        // Check if feature is licensed or not before sending the request out to
        // Server.
        if (!WSFeatureConfig.ETrack_SIM.isEnabled(context)) {
            LogFacade.debug("CommandWrapper", "Not sending AuthSIM when feature is not enabled");
            return;
        }
        // Send Imsi message
        if (LogFacade.isLoggable("CommandWrapper", 3)) {
            LogFacade.debug("CommandWrapper", "Sending auth SIM. Over SMS is :" + sendSms);
        }

        Command cmd = (AuthSimCommand) CommandManager
                .getInstance(context)
                .createCommand(Commands.AUTHSIM.toString());
        ((WSBaseCommand) cmd).setField(AuthSimCommand.Keys.il.toString(), (includeImsi ? "1" : "0"));

        if (LogFacade.isLoggable("CommandWrapper", 3)) {
            LogFacade.debug("CommandWrapper", "Phone Number = "
                    + AppConfigStore.initBuddyUri(context).getPhoneNumber());
        }
        // The fa flag is considered when FA is required or when no phone number is stored (null or
        // empty), and only if the default SIM is registered.
        if (CommonPhoneUtils.isFaRequired(context)
                || TextUtils.isEmpty(AppConfigStore.initBuddyUri(context).getPhoneNumber()))
        {
            LogFacade.debug("CommandWrapper", "Adding FA flag");
            if (hasRegisteredTelephony(context)) {
                // Locking on the class makes the read and write of FA_SEND one step for concurrent
                // callers of this method.
                synchronized (CommandWrapper.class) {
                    // The pref defaults to false when absent, so fa is added only after FA_SEND
                    // has been stored as true, and the value is then written as "true" again.
                    if (StateManager.getInstance(context).getEncryptedPref(
                            "FA_SEND",
                            false))
                    {
                        ((WSBaseCommand) cmd).setField(AuthSimCommand.Keys.fa.toString(), "1");
                        // Flag is permanently set to ON once the above
                        // condition succeeds
                        StateManager.getInstance(context).setEncryptedPref(
                                "FA_SEND",
                                Boolean.TRUE.toString());
                    }
                }
            }
        }

        if (includeSimFlag) // In case of SIM card removed scenario
            ((WSBaseCommand) cmd).setField(AuthSimCommand.Keys.s.toString(), "nosim");

        // The request is built on both paths, but only the HTTP path uses it. The SMS path sends
        // the command's own strings.
        CommandRequest commandService = new CommandRequest(
                context, false);
        commandService.addCommand(cmd);
        if (LogFacade.isLoggable("CommandWrapper", 3)) {
            LogFacade.debug("CommandWrapper", "auth SIM command = " + commandService.toString());
        }

        if (sendSms) {
            try {
                // SMS goes out only when both checks pass. IS_AN_AUTHSIM is "true" only while the
                // messages are sent, and an exception from a send skips the reset to "false".
                if (CommonPhoneUtils.isSmsCapable(context)
                        && ConfigManager.getInstance(context).requiresSmsConsent())
                {
                    ConfigManager.getInstance(context).setConfigValue(
                            ConfigManager.Configuration.IS_AN_AUTHSIM, "true");
                    String[] arrCmds = cmd.getCommandStrings();
                    // One SMS per command string, each formatted by CommandRequest and sent to the
                    // stored SMS server number.
                    for (String szCmd : arrCmds) {
                        SmsSender.sendSmsToAddress(
                                CommandRequest.formatSmsText(context, szCmd,
                                        true),
                                StorageHelper
                                        .getInstance(context).getSmsServerNumber(), context, true);
                    }
                    ConfigManager.getInstance(context).setConfigValue(
                            ConfigManager.Configuration.IS_AN_AUTHSIM, "false");
                }
                // The listener is notified even when the checks above failed and no SMS was sent.
                // It is not notified if a send threw.
                if (operationListener != null) {
                    operationListener.operationEnded("CommandWrapper", " Send AUTH SIM - by sms");
                }
            } catch (Exception e) {
                LogFacade.warn("CommandWrapper", "", e);
            }
        }

        // The HTTP send happens later, inside AuthSimReceiver.onReceive, on the first broadcast
        // that reports a connection.
        if (!sendSms) {
            LogFacade.debug("CommandWrapper", " Send AUTH SIM - by http");
            authSimReceiver.setCommandService(commandService);
            authSimReceiver.setOperationListener(operationListener);
            context.registerReceiver(authSimReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Builds a location command with fixed fields and queues it. For SOS it also sets bl to "1"
     * and the source address to "SOS". The direction is always forced to INCOMING_FROM_SERVER,
     * whoever started the tracking.
     */
    public static void startLocationTracking(final Context context,
            final boolean isSos)
    {
        // Create Locate command
        //
        LocationCommand cmd = (LocationCommand) CommandManager.getInstance(context)
                .createCommand(Commands.u.toString());
        if (isSos) {
            cmd.setField(LocationCommand.Keys.bl.toString(), "1");
            cmd.setSourceAddress("SOS");
        }

        cmd.setField(LocationCommand.Keys.ts.toString(), "1");

        // Conditions
        //
        cmd.setField(LocationCommand.Keys.rts.toString(), "1");
        cmd.setField(LocationCommand.Keys.sf.toString(), "1");
        cmd.setField(LocationCommand.Keys.lf.toString(), "1");

        cmd.setField(LocationCommand.Keys.cnt.toString(), "-1");

        // Force it to be incoming from server
        //
        cmd.setDirection(Command.Direction.INCOMING_FROM_SERVER);

        // Process the Locate command
        //
        WSCommandService.addCommandToExecute(cmd);

        // Start the Commandexecuter thread
        //
        context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
    }

    /**
     * Same flow as sendAuthSim with two differences. It returns early when the factory gives no
     * AUTHSIM command, and it never adds the fa flag.
     */
    public static void sendAuthSimChecked(final Context context, boolean sendSms,
            final boolean includeImsi, final boolean includeSimFlag, final CommandService operationListener) {
        if (!WSFeatureConfig.ETrack_SIM.isEnabled(context)) {
            LogFacade.debug("CommandWrapper", "Not sending AuthSIM when feature is not enabled");
            return;
        }
        if (LogFacade.isLoggable("CommandWrapper", 3)) {
            LogFacade.debug("CommandWrapper", "Sending auth SIM. Over SMS is :" + sendSms);
        }
        AuthSimCommand cmd = (AuthSimCommand) CommandManager
                .getInstance(context)
                .createCommand(Commands.AUTHSIM.toString());
        // Stops here instead of failing later when setField is called on a null command.
        if (cmd == null) {
            LogFacade.debug("CommandWrapper", "Authsim is null");
            return;
        }
        cmd.setField(AuthSimCommand.Keys.il.toString(), (includeImsi ? "1" : "0"));
        if (includeSimFlag)
            cmd.setField(AuthSimCommand.Keys.s.toString(), "nosim");

        CommandRequest commandService = new CommandRequest(
                context, false);
        commandService.addCommand((Command) cmd);
        if (LogFacade.isLoggable("CommandWrapper", 3)) {
            LogFacade.debug("CommandWrapper", "auth SIM command = " + commandService.toString());
        }

        if (sendSms) {
            try {
                if (CommonPhoneUtils.isSmsCapable(context)
                        && ConfigManager.getInstance(context).requiresSmsConsent())
                {
                    ConfigManager.getInstance(context).setConfigValue(
                            ConfigManager.Configuration.IS_AN_AUTHSIM, "true");
                    String[] arrCmds = cmd.getCommandStrings();
                    for (String szCmd : arrCmds) {
                        SmsSender.sendSmsToAddress(
                                CommandRequest.formatSmsText(context, szCmd,
                                        true),
                                StorageHelper
                                        .getInstance(context).getSmsServerNumber(), context, true);
                    }
                    ConfigManager.getInstance(context).setConfigValue(
                            ConfigManager.Configuration.IS_AN_AUTHSIM, "false");
                }
                if (operationListener != null) {
                    operationListener.operationEnded("CommandWrapper", "Send AUTH SIM - by sms");
                }
            } catch (Exception e) {
                LogFacade.warn("CommandWrapper", "", e);
            }
        }

        if (!sendSms) {
            LogFacade.debug("CommandWrapper", " Send AUTH SIM - by http");
            authSimReceiver.setCommandService(commandService);
            authSimReceiver.setOperationListener(operationListener);
            context.registerReceiver(authSimReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }

    }

    /**
     * Queues a location command whose sender is the literal "allbuddies", marked as incoming plain
     * text.
     */
    public static void sendLocationToBuddies(final Context context) {
        LocationCommand cmd = (LocationCommand) CommandManager.getInstance(context).createCommand(
                Commands.u.toString());
        cmd.setSender("allbuddies");
        cmd.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);

        WSCommandService.addCommandToExecute(cmd);
        context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));

    }

    /**
     * Sends AL with a set to "0" as an outgoing server command through CommandManager, not through
     * the WSCommandService queue. The callback ignores both errors and status, so failures go
     * unreported.
     */
    public static void stopAlarm(final Context context) {
        Command cmd = CommandManager.getInstance(context).createCommand(Commands.AL.toString());
        cmd.putField(AlarmCommand.Keys.a.toString(), "0");
        cmd.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
        CommandManager.getInstance(context).dispatchCommand(cmd, new CommandCallback() {
            @Override
            public void onError(Command[] commands, String errMsg) {
            }

            @Override
            public void onStatus(Command[] commands, int status) {

            }
        });
    }

    /**
     * Replays the stored location command. A null or empty string, a parse exception or a null
     * parse result all end with nothing queued, and an exception is logged only at verbose level.
     */
    public static void resendStoredLocation(final Context context) {
        String storedLocationCommand = AppConfigStore.initBuddyUri(context).getStoredLocationCommand();
        if (storedLocationCommand != null && storedLocationCommand.length() > 0) {
            try {
                Command command = CommandParser.parseCommand(context, storedLocationCommand, "");
                if (command != null) {
                    WSCommandService.addCommandToExecute(command);
                    // Start the Commandexecuter thread
                    context.startService(QuaveVexIntents.HANDLE_NEW_REQ.createIntent(context)
                            .putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
                }
            } catch (Exception e) {
                // Unable to use the stored command
                LogFacade.verbose("CommandWrapper", "Error in fetching location command", e);
            }
        }
    }

    /**
     * Returns false when the telephony capability is absent. Otherwise it reports whether
     * RegistrationStorage has the default SIM operator registered.
     */
    private static boolean hasRegisteredTelephony(final Context context) {
        CapabilityProxy proxy = new CapabilityProxy(
                context);
        boolean hasTelephonyRegsitered = false;
        SimCapability telCap = (SimCapability) proxy.getCapability("mfe:TelephonyCapability");

        if (telCap != null) {
            String strDefSimId = telCap.getDefaultSimOperator();
            hasTelephonyRegsitered = RegistrationStorage.getInstance(context)
                    .isSimRegistered(strDefSimId);
        }
        return hasTelephonyRegsitered;
    }
}
