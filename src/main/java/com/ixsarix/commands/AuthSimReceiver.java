/*
 * Waits for a connectivity broadcast that reports a usable connection and then sends one pending
 * request. When that happens it unregisters itself, notifies the listener and clears both
 * references. CommandWrapper fills the two fields through the setters before it registers the
 * receiver. The static lock makes overlapping broadcasts run one at a time. Once commandService is
 * cleared, later broadcasts do nothing, even if unregistering failed.
 */
package com.ixsarix.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.commandService.CommandRequest;
import com.zenrivio.commandService.CommandService;

/**
 *
 * Listens to the Connectivity Changes and sends the authsim http message on
 * connectivity established
 */
class AuthSimReceiver extends BroadcastReceiver {

    /**
     * Notified once after the send, then cleared so that no later broadcast notifies it again.
     */
    CommandService operationListener;
    /**
     * The request waiting to be sent. While it is null, onReceive ignores every broadcast.
     */
    CommandRequest commandService;
    /**
     * Static, so it serializes onReceive across every instance of this class.
     */
    private static Object lock = new Object();

    public void setOperationListener(final CommandService operationListener) {
        this.operationListener = operationListener;
    }

    public void setCommandService(final CommandRequest commandService) {
        this.commandService = commandService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        synchronized (lock) {
            // A broadcast without this extra is treated as connected, because the default is
            // false.
            boolean noConn = intent
                    .getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (null != commandService) {
                if (LogFacade.isLoggable("AuthSIMBroadcastReceiver", 3)) {
                    LogFacade.debug("AuthSIMBroadcastReceiver", "Connectivity change. Connection available - "
                            + (!noConn));
                }
                if (!noConn) {
                    LogFacade.debug("AuthSIMBroadcastReceiver", "Connectivity established. Try to send auth sim now");

                    if (null != commandService) {
                        commandService.send();
                    }

                    try {
                        // Unregisters the shared instance held by CommandWrapper. A failure is
                        // only logged, so the steps below still run.
                        context.unregisterReceiver(CommandWrapper.authSimReceiver);
                    } catch (Exception e) {
                        LogFacade.warn("AuthSIMBroadcastReceiver", "Exception in unregistering auth sim", e);
                    }

                    if (null != operationListener) {
                        operationListener.operationEnded("AuthSIMBroadcastReceiver", "Send AUTH SIM");
                        operationListener = null;
                    }
                    commandService = null;
                }
            }
        }
    }
}
