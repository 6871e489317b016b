/*
 * Sends a heartbeat command carrying the stored ENC_KEY value under key k and reports the outcome
 * to a CommandSender. execute dispatches the command itself with this object as the response
 * listener. Both listener methods forward to callback.handleResponse, so setCallback must be
 * called before execute. A failed request is reported with an empty response and
 * NetworkError.NOT_AVAILABLE, whatever error code the dispatcher gave.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CommandSender;

/**
 * Sends the encryption key to the server as a heartbeat and passes the
 * server's reply on to the callback.
 */
public class HeartBeatCommand extends WSBaseCommand implements CommandResponseListener {

    private static String TAG = "HeartBeat";
    public static final CommandFactory FACTORY = new CommandFactory() {

        @Override
        public Command create(Context context, String activationId) {
            return new HeartBeatCommand(activationId, context);
        }

    };

    public enum Keys {
        k 
    }

    /**
     * Receiver of every result; it is used with no null check.
     */
    private CommandSender callback;

    public HeartBeatCommand(String activationId, Context context) {
        super(activationId, context);
        setEnabled(false);
    }

    public void setCallback(CommandSender callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestFailed(Command[] commands, int errorCode) {
        // The error code is dropped; the callback only learns that the network was not available.
        callback.handleResponse(context, commands, "",
                NetworkError.NOT_AVAILABLE);
    }

    @Override
    public void onResponseReceived(Command[] commands, String response) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "Direction = " + direction);
        }
        callback.handleResponse(context, commands,
                response, NetworkError.NO_ERROR);
    }

    @Override
    protected void execute() {
        com.zenrivio.commandService.CommandDispatcher commandSender = new com.zenrivio.commandService.CommandDispatcher(context, false);
        commandSender.notifyUser = false;
        // Direction is set before the command is queued; onResponseReceived logs it when debug
        // logging is on.
        direction = Direction.OUTGOING_SERVER_CMD;
        commandSender.addCommand((Command)this);
        commandSender.setResponseListener((CommandResponseListener)this);
        commandSender.sendCommands(false, true, false);
    }

    @Override
    protected String getExtraData() {
        return null;
    }

    @Override
    public void populateKeys() {
        try {
            // If ENC_KEY cannot be read through getSpecificConfigValue, the
            // UseConfigSpecificMethod exception is logged at verbose level and k is left unset.
            this.setValue(
                    Keys.k.toString(),
                    ConfigManager.getInstance(context)
                            .getSpecificConfigValue(
                                    ConfigManager.Configuration.ENC_KEY)
                            .toString());
        } catch (UseConfigSpecificMethod e) {
            LogFacade.verbose(TAG, "populateKeysWithDefaultValues()", e);
        }
    }
}
