/*
 * Sends a buy subscription command to the server, setting a five-minute SEND_BS_COMMAND alarm
 * before each send. The constructor reads the command's type field into the static purchaseType.
 * run compares purchaseType with LICENSE_TYPE to decide whether to send or just clear the pending
 * flag. onResponse acknowledges returned commands and judges success from the er field of the
 * first BuySubscriptionCommand. It then sets the response-pending flag in AppConfigStore, and on
 * success it also ends the operation.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

public class SendBSCommandTask extends ServerTask {
    
    private Command  command;
    private CommandService commandService;
    private AppConfigStore dataStore;
    private ConfigManager configManager;
    /**
     * Delay used by scheduleNextTask: 5 × 60 × 1000 = 300000 ms.
     */
    private long retryDelayMs = 5 * 60 * 1000; //5 minutes
    /**
     * Static, so all instances share it and the value set by the most recently constructed task
     * applies, including in onResponse.
     */
    public static int purchaseType = 0;

    public SendBSCommandTask(Context context , CommandService commandService , Command command) {
        super(context);
        this.commandService = commandService;
        this.command = command;
        String lPurchaseType = command.getField(BuySubscriptionCommand.Keys.type.toString());
        // Integer.parseInt throws NumberFormatException when the type field is null or not
        // numeric, so construction fails in that case.
        purchaseType = Integer.parseInt(lPurchaseType);       
        dataStore = AppConfigStore.initBuddyUri(context);
        configManager = ConfigManager.getInstance(context);
    }

    @Override
    public void run() {
        LogFacade.debug("SendBSCommandTask", "SendBSCommandTask is starting .... ");
        commandService.operationStart("SendBSCommandTask", "SendBSCommandTask is starting .... " + command);

        if (LogFacade.isLoggable("SendBSCommandTask", Log.DEBUG)) {
            LogFacade.debug("SendBSCommandTask", "Command = " + command);
        }

        long secLicenseType = configManager.getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);

        // Sends for type 0 with a license type other than 4, or for type 1 with license type 4.
        // Type 1 with license type 2 only clears the pending flag. A purchaseType other than 0 or
        // 1 matches neither branch, so nothing happens.
        if((purchaseType == 0 && secLicenseType != 4L)  || (purchaseType == 1 && secLicenseType == 4L)){
            // The alarm is set before sending, so the task starts again five minutes later unless
            // something cancels it. Because scheduleTask replaces the existing alarm, repeated
            // sends keep a single pending alarm.
            scheduleNextTask();
            LogFacade.debug("SendBSCommandTask", "Sending command via Alarm Manager");
            commandSender.sendCommand(command, false);
        } else if ((purchaseType == 0 && secLicenseType == 4L)  || (purchaseType == 1 && secLicenseType != 4L)){
            dataStore.setResponsePendingFromMMSServer(false);
        }
    }

    @Override
    public boolean onResponse(Context context , String reply, Command[] cmds) {
        boolean response = false;
        String errorCodeStr; 
        int errorCode ;

        if (LogFacade.isLoggable("SendBSCommandTask", Log.DEBUG)) {
            LogFacade.debug("SendBSCommandTask", "Reply from server = " + reply);
        }
        
        // A null or empty reply returns false and leaves the pending flag unchanged.
        if(TextUtils.isEmpty(reply)){
            response = false;
        }else{
            boolean lBootCompleteReceived = false;
            boolean success = false;
            if (cmds != null) {
                for (Command lCmd : cmds) {
                    if (null != lCmd) {
                        if (lCmd instanceof WSBaseCommand) {
                            ((WSBaseCommand) lCmd).acknowledge();
                        }
                        // lBootCompleteReceived becomes true at the first BuySubscriptionCommand,
                        // so only that command's er decides success, while every WSBaseCommand is
                        // still acknowledged.
                        if (!lBootCompleteReceived) {
                            if (lCmd instanceof BuySubscriptionCommand) {
                                errorCodeStr = lCmd.getField(BuySubscriptionCommand.Keys.er.toString());
                                lBootCompleteReceived = true;
                                if (errorCodeStr != null) {
                                    try {
                                        errorCode = Integer.valueOf(errorCodeStr);
                                        if (LogFacade.isLoggable("SendBSCommandTask", Log.DEBUG)) {
                                            LogFacade.debug("SendBSCommandTask",
                                                    "BuySubscriptionCommand response in  -  value of reply string " + errorCode);
                                        }
                                        // er values 0 and 4 both count as success; a missing or
                                        // non-numeric er leaves success false.
                                        success = (errorCode == 0 || 4 == errorCode);
                                        if (LogFacade.isLoggable("SendBSCommandTask", Log.DEBUG)) {
                                            LogFacade.debug("SendBSCommandTask", " success code - er = " + errorCodeStr);
                                        }
                                    } catch (Exception e) {
                                        if (LogFacade.isLoggable("SendBSCommandTask", Log.ERROR)) {
                                            LogFacade.warn("SendBSCommandTask", "er = " + errorCodeStr, e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!success) {
                LogFacade.debug("SendBSCommandTask", "Schedule after 5 minutes is starting .... ");
                // Only purchase type 0 marks the response as still pending; type 1 leaves the flag
                // as it was.
                if(purchaseType == 0) {
                    dataStore.setResponsePendingFromMMSServer(true);
                }
                response = false;
            }else {
                dataStore.setResponsePendingFromMMSServer(false);
                commandService.operationEnded("SendBSCommandTask", "SendBSCommandTask ended");
                LogFacade.debug("SendBSCommandTask", "server responded with success for purchase -- -  returning ");
                response = true;    
            }
        }
        return response;
    }

    public void scheduleNextTask() {
        LogFacade.debug("SendBSCommandTask", "start scheduleNextTask .... ");
        Intent lIntent  = QuaveVexIntents.SEND_BS_COMMAND.createIntent(context);
        scheduleTask(lIntent , retryDelayMs);        
    }
}
