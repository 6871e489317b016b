/*
 * Unlocks the device by clearing the locked flag and lock info in AppConfigStore and starting the
 * unlock service, then re-dispatches itself according to where it came from. A server unlock
 * becomes an acknowledgement back to the server. An SMS unlock first texts an acknowledgement to
 * the sender. SMS and local unlocks are then sent to the server as an outgoing command.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.Intent;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.QuaveVexIntents;

public class UnlockCommand extends WSBaseCommand {
    protected UnlockCommand(String command, Context context) {
        super(command, context);
    }

    public static final CommandFactory COMMAND_FACTORY = new CommandFactory() {
        @Override
        public Command createCommand(Context context, String command) {
            return new UnlockCommand(command, context);
        }
    };

    @Override
    protected void onExecute() {
        AppConfigStore store = AppConfigStore.initBuddyUri(context);
        // Captured before the lock state is cleared; it later chooses the boolean passed to
        // CommandDispatcher.
        boolean bLockedForParentCommand = store.isLockedForParentCommand();
        store.setDeviceLocked(false, false);
        LogFacade.debug("unlockcommand", "tracing setting devicelocked(false,false)");
        store.setLockInfo("");
        Intent unlockIntent = QuaveVexIntents.UNLOCK.createIntent(context);
        context.startService(unlockIntent);

        // direction is reassigned before addCommand, so the same command object goes out as a
        // different message type.
        switch (direction) {
            case INCOMING_FROM_SERVER: {
                // Marks that an acknowledgement is required. Only this branch registers the
                // command as the dispatcher's listener.
                setAckRequired(true);
                direction = Command.Direction.OUTGOING_SERVER_ACK;
                CommandDispatcher commandService = new CommandDispatcher(context,
                        true);
                commandService.setListener((CommandListener) this);
                commandService.addCommand((Command) this);
                commandService.dispatch();
                break;
            }
            case INCOMING_PLAIN_TEXT: {
                String ackMessage = getAckMessage();
                // The text from getAckMessage goes by SMS to the address the command came from,
                // before the server report.
                SmsSender.sendSmsToAddress(ackMessage, address, context, false);
                // Both arms send OUTGOING_SERVER_CMD. They differ only in the dispatcher flag,
                // which is true unless the device was locked for a parent command.
                if (!bLockedForParentCommand) {
                    direction = Command.Direction.OUTGOING_SERVER_CMD;
                    CommandDispatcher commandService = new CommandDispatcher(context,
                            true);
                    commandService.addCommand((Command) this);
                    commandService.dispatch();
                } else {
                    direction = Command.Direction.OUTGOING_SERVER_CMD;
                    CommandDispatcher commandService = new CommandDispatcher(context,
                            false);
                    commandService.addCommand((Command) this);
                    commandService.dispatch();
                }
                break;
            }
            // Local unlocks send no SMS but choose the dispatcher flag the same way as the SMS
            // case.
            case LOCAL: {
                if (!bLockedForParentCommand) {
                    direction = Command.Direction.OUTGOING_SERVER_CMD;
                    CommandDispatcher commandService = new CommandDispatcher(context,
                            true);
                    commandService.addCommand((Command) this);
                    commandService.dispatch();
                } else {
                    direction = Command.Direction.OUTGOING_SERVER_CMD;
                    CommandDispatcher commandService = new CommandDispatcher(context,
                            false);
                    commandService.addCommand((Command) this);
                    commandService.dispatch();
                }
                break;
            }
            // Any other direction gets only the local unlock and the service start above.
            default:
                break;
        }
    }

    @Override
    protected String getAckMessage() {
        return context.getString(R.string.ws_unlock_ack);
    }

    @Override
    public void populateKeys() {

    }
}
