/*
 * Builds a user update (UU) command from stored registration data, the SIM's IMSI, the PIN, the
 * email and the CSP client ID, then sends it through commandService. The listener gets
 * operationStart before the command is built and operationEnded when onReply runs. The
 * ConfigManager and RegistrationStorage singletons are fetched once in the constructor and read
 * throughout sendUserUpdate. A reply whose command array is null or empty calls requestUserUpdate,
 * which starts this task again through startTask.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.alvavo.csp.settings.AppSettings;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * This is a type of server task that will handle sending a user update command.
 * 
 */
public class UserUpdateTask extends ServerTask {
    private ConfigManager configManager = null;
    private RegistrationStorage registrationStorage = null;
    /**
     * When this is null, sendUserUpdate builds and sends nothing, not even a start notice.
     */
    private CommandService listener;

    /**
     * Constructor
     * @param ctx The app context
     */
    public UserUpdateTask(Context ctx, CommandService serviceListener) {
        super(ctx);

        listener = serviceListener;
        configManager = ConfigManager.getInstance(context);
        registrationStorage = RegistrationStorage.getInstance(context);
    }

    @Override
    public void sendUserUpdate() {
        LogFacade.debug("UserUpdateCommandTask", "UserUpdateCommandTask is starting .... ");
        if (listener != null) {
            listener.operationStart("UserUpdateCommandTask", "UserUpdateCommandTask is starting .... ");

            // The cast relies on the factory returning a UserUpdateCommand for Commands.UU; any
            // other type throws ClassCastException here.
            UserUpdateCommand cmd = (UserUpdateCommand) CommandManager.getInstance(context)
                    .createCommand(Commands.UU.toString());

            // CSP enrollment starts before any fields are filled, and only while the state says
            // the C2DM token has not yet gone out in a UU.
            if(!StateManager.getInstance(context).isC2dmTokenSentInUu())
                ActivationManager.initCspEnrollment(context);

            // Only unregistered devices send either the account token as "b" or, with no token,
            // the "sb" flag, plus an optional phone number.
            if (!registrationStorage.isRegisteredDevice()) {
                String token = registrationStorage.getAccountToken();

                LogFacade.debug("UserUpdateCommandTask", "sendActivationToServer, sending UU");

                // Without an account token, flag a simple activation instead
                if (TextUtils.isEmpty(token)) {
                    cmd.putField("sb", "1");
                } else {
                    cmd.putField("b", token);
                }

                // The phone number is added only when one is stored and the config reports that
                // commands can be received.
                if (!TextUtils.isEmpty(registrationStorage.getPhoneNumber())
                        && configManager.canReceiveCommands()) {
                    LogFacade.debug("UserUpdateCommandTask", "Client sending phone number via UU command");
                    cmd.putField("vm", registrationStorage.getPhoneNumber());
                }
            }

            String serialNumber = CommonPhoneUtils.getImsi(context);
            // An IMSI must be longer than two characters, so "12" fails and falls through. The
            // fallback sends "nosim" for registered devices, or for unregistered ones with
            // telephony hardware. Unregistered devices without that hardware get no "s" field.
            if (!TextUtils.isEmpty(serialNumber) && (serialNumber.length() > 2))
                cmd.putField("s", serialNumber);
            else if (registrationStorage.isRegisteredDevice()
                    || (!registrationStorage.isRegisteredDevice() && CommonPhoneUtils
                            .hasTelephonyHardware(context))) {
                cmd.putField("s", "nosim");
            }
            // A PIN is sent only when it is exactly six characters long. It is then stored again
            // with the flag set to true.
            if (!TextUtils.isEmpty(registrationStorage.getPin())
                    && registrationStorage.getPin().length() == 6) {
                cmd.putField("p", registrationStorage.getPin());
                registrationStorage.setPin(registrationStorage.getPin(), true);
            }

            if (LogFacade.isLoggable("UserUpdateCommandTask", 3))
                LogFacade.debug("UserUpdateCommandTask", "User email: " + registrationStorage.getEmail());
            // The email and "fa" go together, and only for a dummy account with a non-empty email.
            if (!TextUtils.isEmpty(registrationStorage.getEmail())
                    && registrationStorage.isDummyAccount()) {
                cmd.putField("e", registrationStorage.getEmail());
                cmd.putField("fa", "1");
            }

            String cspId = AppSettings.getInstance(context).getCspClientId();
            if (!TextUtils.isEmpty(cspId)) {
                LogFacade.info("UserUpdateCommandTask", "Sending CSP client ID in UU command: "
                        + cspId);
                cmd.putField("csp_id", cspId);
            }

            LogFacade.debug("UserUpdateCommandTask", "Sending command to server.....");
            if (LogFacade.isLoggable("UserUpdateCommandTask", 3))
                LogFacade.debug("UserUpdateCommandTask", "Command = " + cmd);

            // All fields must be set before this call, because the command goes out here.
            commandService.sendCommand(cmd, false);
        }
    }

    @Override
    public boolean onReply(Context context, String serverMsg, Command[] commands) {
        if (LogFacade.isLoggable("UserUpdateCommandTask", 3))
            LogFacade.debug("UserUpdateCommandTask", "Reply from server = " + serverMsg);
        // Only the first command is examined. A reply whose first command is some other type is
        // neither processed nor followed by another update request.
        if (commands != null && commands.length > 0) {
            if (commands[0] instanceof UserUpdateCommand) {
                UserUpdateCommand uuCommand = (UserUpdateCommand) commands[0];
                uuCommand.processReply();
            }
        } else {
            // No commands in the reply: schedule another user update
            requestUserUpdate();
        }

        // The listener is notified on every path, and the method returns true whatever the reply
        // held.
        listener.operationEnded("UserUpdateCommandTask", "UserUpdateCommandTask has ended.");

        return true;
    }

    public void requestUserUpdate() {
        // Restarts this same task by passing its own intent and the fixed value 60006L to the
        // inherited startTask.
        startTask(QuaveVexIntents.USER_UPDATE_TASK.createIntent(context),
                60006L);
    }
}
