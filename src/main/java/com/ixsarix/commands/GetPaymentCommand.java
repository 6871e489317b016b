/*
 * Requests payment settings from the server and stores the reply. populateKeys asks for payment
 * data (getp) and, depending on a local config flag, for an encrypted product key (rpk). execute
 * then saves the returned payment method, payment URL, subscription types and encrypted key into
 * ConfigManager and AppConfigStore. A reply whose err is absent or nonzero clears the stored
 * subscription types instead.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

public class GetPaymentCommand extends WSBaseCommand {

	public GetPaymentCommand(String activationId, Context context) {
		super(activationId, context);
	}

	public enum Keys {
		getp, err, pm, url, lo, pp, ins, epk, rpk
	}
	
	public static final CommandFactory FACTORY = new CommandFactory() 
	{
		@Override
		public Command create(Context context, String activationId) 
		{
			return new GetPaymentCommand(activationId, context );
		}

	};
	@Override
	protected String getExtraData() {
		return null;
	}

	@Override
	protected void execute() {
		LogFacade.debug("GetPaymentCommand",
				"internal Command Execution");
        
        
		String errorCode = getValue(Keys.err.toString());
        int error = 0;
        
        // Continues only when err is present and parses to 0; a reply with err "3", or with no
        // err, takes the else branch and clears subscription types.
        if (errorCode != null && error == Integer.valueOf(errorCode)) {
            try {
                String paymentMethod = getValue(Keys.pm.toString());
                // Without a payment method nothing is stored, not even the URL, subscription types
                // or key.
                if (paymentMethod != null) {
                   
                	ConfigManager.getInstance(context)
                            .setConfigValue(
                                    ConfigManager.Configuration.ODT_PAYMENT_METHOD,
                                    paymentMethod);
                    String url = getValue(Keys.url.toString());
                    if (url != null) {
                    ConfigManager.getInstance(context).setConfigValue(
                            ConfigManager.Configuration.ODT_PAYMENT_URL, url);
                    }

					String jsonString = getValue(Keys.pp.toString());
					// An empty value or the literal text "null" clears the subscription types to
					// an empty string rather than keeping an older value.
					if (TextUtils.isEmpty(jsonString) || jsonString.equals("null")
							){

						AppConfigStore.initBuddyUri(context).setSubscriptionTypes("");
						
					}else{
						AppConfigStore.initBuddyUri(context).setSubscriptionTypes(jsonString);
						if (LogFacade.isLoggable("GetPaymentCommand", Log.DEBUG)) {
			                LogFacade.debug("GetPaymentCommand", "Json String = " + jsonString);
			            }
					}

					String encryptedKey = getValue(Keys.epk.toString());

					// An empty or "null" key leaves any previously stored product key in place.
					if (TextUtils.isEmpty(encryptedKey) || encryptedKey.equals("null")){

					}else{
						AppConfigStore.initBuddyUri(context).setProductKey(encryptedKey);
					}
					
					
				}
                 

            } catch (Exception npe) {
                // Any exception while storing is logged as a warning, and values already written
                // before the failure stay written.
                LogFacade.warn("GetPaymentCommand",
                        "internalCommandExecution", npe);
            }
        } else{
        	AppConfigStore.initBuddyUri(context).setSubscriptionTypes("");
        }
	}

	@Override
	public void populateKeys() {
		// getp is always sent as 1; rpk is 1 only when ENCRYPTED_PRODUCT_KEY_FROM_SERVER is true,
		// else 0.
		this.setValue(Keys.getp.name(), "1");
		ConfigManager m = ConfigManager.getInstance(context);
		boolean requestEncryptedProdKey = m.getBooleanConfig(ConfigManager.Configuration.ENCRYPTED_PRODUCT_KEY_FROM_SERVER);
		if(requestEncryptedProdKey){
			this.setValue(Keys.rpk.name(), "1");
		} else {
			this.setValue(Keys.rpk.name(), "0");
		}
	}
}
