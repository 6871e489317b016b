/*
 * populateKeys puts a stored AFFID_SKU_PAIR value, or its tablet variant, into the outgoing
 * request. onExecute reads sz from the reply and stops if it is zero or cannot be parsed.
 * Otherwise it picks the update URL from config or the reply, stores it, and, only when the
 * pending flag is set, clears the flag and notifies listeners on a background thread.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.AppInstallChecker;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Handles the client update response: stores the update URL and notifies
 * listeners when an app update is pending.
 */
public class CluCommand extends WSBaseCommand{

	public static final CommandFactory commandFactory = new CommandFactory() {

		@Override
		public Command create(Context context, String token) {
			return new CluCommand(token, context);
		}
	};
	
	public static enum Keys {
		ver, sz, sv, url, asp, m
	};
	
	public CluCommand(String token, Context context) {
		super(token, context);
		// The constructor sets the direction to outgoing, so a new instance is a request to the
		// server.
		this.direction = Command.Direction.OUTGOING_SERVER_CMD;
	}

	@Override
	public void populateKeys() {
        boolean isTablet = configStore.isTablet();
        ConfigManager cm = ConfigManager.getInstance(context);

        if (isTablet) {
            putKeyValue(Keys.asp.toString(), cm.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB));
        } else {
            putKeyValue(Keys.asp.toString(), cm.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR));
        }
	}

	@Override
	protected String getAckMessage() {
		return null;
	}

	@Override
	protected void onExecute() {
		LogFacade.debug("CluCommand", "Dispaly updated verions message...");
		int nPacketSize = 0;
		try {
			// A missing or non-numeric sz is caught here and ends execution without storing any
			// URL.
			String strPacketSize = getValue(Keys.sz.toString());
			nPacketSize = Integer.parseInt(strPacketSize);
		} catch (Exception e) {
			LogFacade.warn("CluCommand","Exception catched while parsing packet size integer",e);
			return;
		}
		
		if (nPacketSize == 0) {
			LogFacade.debug("CluCommand","No update. Quiting...");
			return;
		} else {
		    ConfigManager cm = ConfigManager.getInstance(context);
		    String url = null;

			/**
			 * If app is targeted for Amazon then use CLU URL meant for Amazon
			 * only, otherwise if it has some url, use it or use the url give by
			 * MSS
			 */
			if (!(Build.MANUFACTURER.equals("Amazon")) && !(CommonPhoneUtils.isAmazonBuild(context))) {
				url = cm.getStringConfig(ConfigManager.Configuration.CLU_URL);
				// By operator precedence this reads as empty OR (mentions play or market AND the
				// store package is missing). So "" always falls back to the reply url, while a
				// market URL is kept when that package is installed.
				if (url.equals("") || (url.toLowerCase().contains("play") ||
						url.toLowerCase().contains("market")) && !AppInstallChecker.isPackageInstalled(context, "com.android.vending"))
                {
					url = getValue(Keys.url.toString());
				}
			} else {
				url = cm.getStringConfig(ConfigManager.Configuration.CLU_URL_AMAZON);
				if (url.equals("")) {
					url = getValue(Keys.url.toString());
				}
			}
			
			if (LogFacade.isLoggable("CluCommand", Log.DEBUG)) {
				LogFacade.debug("CluCommand", "url " + url);
			}
			configStore.setCluUpdatedUrl(url);
			
			// Clearing the flag before notifying means listeners are told once for each time the
			// flag is set.
			if(configStore.isCluUpdatedFlag()) {
				configStore.setCluUpdatedFlag(false);
				BackgroundExecutor.submit(new Runnable() {
					@Override
					public void run() {
						LogFacade.debug("CluCommand","Informing other components about App Update Needs to Happen: ");
						JunkFilouDelegate the3rdPartyDelegate = new JunkFilouDelegate(context);
						the3rdPartyDelegate.notifyListeners();
					}
				} );
			}
		}
	}
	
}
