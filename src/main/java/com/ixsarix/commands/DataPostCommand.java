/*
 * A command type built through the static FACTORY, which passes the command ID and context to the
 * protected constructor, and every instance starts disabled because the constructor calls
 * setEnabled(false).
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;

/**
 * Command to upload data to the server
 */
public class DataPostCommand extends BaseDataPostCommand {
    public static final CommandFactory FACTORY = new CommandFactory() {
        @Override
        public Command create(Context context, String commandID) {
            return new DataPostCommand(commandID, context);
        }
    };

    protected DataPostCommand(String commandID, Context context) {
        super(commandID, context);
        setEnabled(false);
    }
}
