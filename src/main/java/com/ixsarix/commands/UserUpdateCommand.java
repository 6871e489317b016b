package com.ixsarix.commands;

import com.zenrivio.command.Command;

/**
 * "UU": the phone tells the server about its user (registration id, phone number, SIM serial,
 * PIN, e-mail, CSP id). It goes to the server only; the phone carries out nothing on it.
 */
public class UserUpdateCommand extends Command {
    /**
     * The state of the user's e-mail as the server last answered; "None" while there is no error.
     */
    public enum UserUpdateError {
        None
    }

    public UserUpdateCommand(String token) {
        super(token);
    }

    @Override
    public void execute() {
        // nothing to carry out on the phone
    }
}
