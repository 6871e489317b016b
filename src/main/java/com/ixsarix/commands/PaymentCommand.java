/*
 * Applies a payment result from the server. When the err parameter is "0" and payments are enabled
 * in config, it reads license type, level and duration and stores them through ConfigManager. It
 * adds no outgoing keys and has no acknowledgement text.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.wsstorage.ConfigManager;

public class PaymentCommand extends WSBaseCommand {
    public static String licenseTypeKey = "lt";   // license type
    public static String subscriptionLevelKey = "sl";   // subscription level
    public static String secondsKey = "se";   // seconds
    public static String sukKey = "suk";
    public static String errorKey = "err";

    protected PaymentCommand(String command, Context context) {
        super(command, context);
    }

    /**
     * The command framework uses this factory to build the command from raw command text.
     */
    public static final CommandFactory COMMAND_FACTORY = new CommandFactory() {
        @Override
        public Command createCommand(Context context, String command) {
            return new PaymentCommand(command, context);
        }
    };


    @Override
    protected void onExecute() {
        ConfigManager configManager = ConfigManager
                .getInstance(context);
        // Any err value other than "0" leaves stored license data unchanged.
        if (getParam(errorKey).equals("0")) {
            if (configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
                String licenseType = getParam(PaymentCommand.licenseTypeKey);
                String licenseLevel = getParam(PaymentCommand.subscriptionLevelKey);

                if ((null != licenseType) && (null != licenseLevel)) {
                	long licenseSeconds = stateManager.getNetworkTimeMillis();

                    // The se parameter holds seconds, so "3600" becomes 3,600,000 ms. A
                    // non-numeric value throws NumberFormatException.
                    long licenseMillis = 1000L * Long.parseLong(getParam(PaymentCommand.secondsKey));

                    // Passed in this order: license type, duration in milliseconds, the network
                    // time from stateManager, then true.
                    ConfigManager.getInstance(context).setLicenseInformation(licenseType, licenseMillis, licenseSeconds, true);
                }
            }

        }

    }

    @Override
    protected String getAckMessage() {
        return null;
    }

    @Override
    public void populateKeys() {
    }
}
