/*
 * A server data-post command that is disabled as soon as it is built and otherwise inherits all
 * behaviour from BaseDataPostCommand; its factory lets the framework create it from command text.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;

public class ServerDataCommand extends BaseDataPostCommand {
    protected ServerDataCommand(String command, Context context)
    {
  		super(command, context);
    	setEnabled(false);
    }

    public static final CommandFactory COMMAND_FACTORY = new CommandFactory() {
        @Override
        public Command createCommand(Context context, String command) {
            return new ServerDataCommand(command, context);
        }
    };
}
