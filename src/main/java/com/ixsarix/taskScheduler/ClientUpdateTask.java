/*
 * Sends a CLU command to the server and, after a reply, sets an alarm so the exchange runs again
 * after the configured client update interval. run builds the command with the app's version name
 * and adds the device type id on partner or silent-activation builds. It then hands the command to
 * the inherited commandSender. onResponse acknowledges a returned CluCommand, schedules the next
 * run and reports the operation ended on the command service that run reported as started.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CluCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class ClientUpdateTask extends ServerTask {

    /**
     * May be null, in which case run does nothing: no command is sent and no operation is started.
     */
    private CommandService commandService;

    public ClientUpdateTask(Context context, CommandService commandService) {
        super(context);
        this.commandService = commandService;
    }

    @Override
    public void run() {
        LogFacade.debug("ClientUpdateTask", "ClientUpdateTask is starting .... ");
        if (commandService != null) {
            commandService.operationStart("ClientUpdateTask", "ClientUpdateTask is starting .... ");
            CluCommand lCluCommand = (CluCommand) CommandManager.getInstance(context)
                    .createCommand(Commands.CLU.toString());
            String appVersion = CommonPhoneUtils.getVersionName(context);
            // The version name lets the server see which client build is asking.
            lCluCommand.setField(CluCommand.Keys.ver.toString(), appVersion);
            ConfigManager configManager = ConfigManager.getInstance(context);
            if (configManager.isPartnerBuild() || configManager.isSilentActivationEnabled()) {
                String deviceTypeId = configManager.getDeviceTypeId();
                // This key is the lowercase form of the m key name, while the ver key above is
                // used exactly as its name reads.
                lCluCommand.setField(CluCommand.Keys.m.toString().toLowerCase(), deviceTypeId);
            }

            LogFacade.debug("ClientUpdateTask", "Sending command to server.....");
            if (LogFacade.isLoggable("ClientUpdateTask", Log.DEBUG)) {
                LogFacade.debug("ClientUpdateTask", "Command = " + lCluCommand);
            }
            commandSender.sendCommand(lCluCommand, false);
        }
    }

    @Override
    public boolean onResponse(Context context, String reply, Command[] cmds) {
        if (LogFacade.isLoggable("ClientUpdateTask", Log.DEBUG)) {
            LogFacade.debug("ClientUpdateTask", "Reply from server = " + reply);
        }
        // Only cmds[0] is acknowledged, and only when it is a CluCommand; a null or empty array
        // goes straight on to rescheduling.
        if (cmds != null && cmds.length > 0 && (cmds[0] instanceof CluCommand)) {
            ((CluCommand) cmds[0]).acknowledge();
        }
        // Rescheduling happens on every reply, whether or not a command was acknowledged.
        scheduleNextUpdate();
        commandService.operationEnded("ClientUpdateTask", "ClientUpdateTask ended");
        return true;
    }

    public void scheduleNextUpdate() {
        ConfigManager configManager = ConfigManager.getInstance(context);
        // If CLU_ENABLED is false no alarm is set, so the cycle stops after this reply. The
        // interval is a millisecond delay added to the current time by scheduleTask, so 3600000
        // fires about an hour later.
        if (configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
            long interval = configManager.getLongConfig(ConfigManager.Configuration.CLIENT_UPDATE_INTERVAL);
            Intent intent = QuaveVexIntents.CLIENT_UPDATE_TASK.createIntent(context);
            scheduleTask(intent, interval);
        }
    }

}
