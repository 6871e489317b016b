package com.zenrivio.command;

/**
 * Told the outcome of commands sent for processing.
 */
public interface CommandListener {

    /**
     * The commands ended without a server reply; error is a NetworkError ordinal (NO_ERROR when
     * nothing was sent).
     */
    public void onFailed(Command[] commands, int error);

    /**
     * The server replied to the commands.
     */
    public void onResponded(Command[] commands, String reply);
}
