/*
 * An outgoing subscription report, created disabled and silent, whose only work is filling its
 * parameters: vendor id, release id and license type from ConfigManager, and days left from
 * stateManager. Execution does nothing, and no acknowledgement text is produced.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;

public class SubscriptionCommand extends WSBaseCommand {
    public static String licenseTypeKey = "lt";
    public static String subscriptionLevelKey = "sl";
    public static String vendorIdKey = "vid";
    public static String releaseIdKey = "rid";

    protected SubscriptionCommand(String command, Context context) {
        super(command, context);
        setEnabled(false);
        setSilent(true);
    }

    public static final CommandFactory COMMAND_FACTORY = new CommandFactory() {
        @Override
        public Command createCommand(Context context, String command) {
            return new SubscriptionCommand(command, context);
        }
    };


    @Override
    protected void onExecute() {

    }

    @Override
    protected String getAckMessage() {
        return null;
    }

    @Override
    public void populateKeys() {
        // If any config read throws UseConfigSpecificMethod, the later parameters are skipped and
        // the exception is only logged. Parameters set before the failure remain.
        try {
        ConfigManager configManager = ConfigManager
                .getInstance(context);
	        // Keys are lowercased before use. The values defined above are already lowercase, so
	        // the keys set are vid, rid, lt and sl.
	        setParam(vendorIdKey.toLowerCase(), configManager
	                .getSpecificConfigValue(ConfigManager.Configuration.VENDOR_ID).getValue());
	        setParam(releaseIdKey.toLowerCase(), configManager
	                .getSpecificConfigValue(ConfigManager.Configuration.RELEASE_ID)
	                .getValue());
	        setParam(licenseTypeKey.toLowerCase(), configManager
	                        .getSpecificConfigValue(ConfigManager.Configuration.LICENSE_TYPE)
	                        .getValue());
            // Days left is stored as a decimal string, so 30 becomes "30".
            setParam(subscriptionLevelKey.toLowerCase(),
                    Integer.toString(stateManager.getSubscriptionDaysLeft()));

        } catch (UseConfigSpecificMethod e) {
            LogFacade.warn("SubscriptionCommand", "populateKeysWithDefaultValues()", e);
        }
    }
}
