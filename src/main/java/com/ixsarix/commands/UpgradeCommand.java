/*
 * Handles the upgrade command. populateFixedParams sends the carrier name (or "invalid_operator"),
 * the stored front-camera flag (default "0"), the app version, the device type, the light-command
 * enum when SMS fragments are enabled, and eki=1. handleCmdReceived stores the four ucs values and
 * the ki key id. It notifies JunkFilou listeners after a full ucs parse, and again when the static
 * pendingSync flag is set, which it then clears. buildResponse returns null.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class UpgradeCommand extends WSBaseCommand {
	private static final String TAG = "Upgrade";
	/**
	 * One flag shared by every instance; handleCmdReceived uses it up by notifying listeners and
	 * resetting it to false.
	 */
	public static boolean pendingSync = false;
	
	public enum Keys {
		on, ucs, m, ki, eki, oldver, ver, lc, ffc
	}	
	
	public static final CommandFactory FACTORY = new CommandFactory() {

		@Override
		public Command createCommand(Context ch, String name) {
			return new UpgradeCommand(name, ch);
		}
	};

	protected UpgradeCommand(String cmd, Context ch) {
		super(cmd, ch);
	}

	@Override
	public void populateFixedParams() {
		final Context appContext = context;
		String operatorName = CommonPhoneUtils.getCarrierName(appContext);
		// Names of two characters or fewer are replaced, so "AB" is sent as invalid_operator.
		if (operatorName.length() > 2)
			setFixedParamValue(Keys.on.toString().toLowerCase(), operatorName);
		else
			setFixedParamValue(Keys.on.toString().toLowerCase(), "invalid_operator");

		String isFrontCamera = com.zenrivio.wsstorage.StateManager.getInstance(
				appContext).getPref("ffc", "0");
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "Front Facing Camera = " + isFrontCamera);
		}
		setFixedParamValue(Keys.ffc.toString(), isFrontCamera);

		setFixedParamValue(Keys.ver.toString(), CommonPhoneUtils.getVersionName(appContext));
		setFixedParamValue(
				Keys.m.toString(),
				ConfigManager.getInstance(appContext).getDeviceTypeId());
		if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
			LogFacade.debug(TAG, "operatorName " + operatorName);
		}
		ConfigManager configManager = ConfigManager
				.getInstance(appContext);
		if (configManager.isSmsFragmentEnabled()) {
			String lightCommandEnum = configManager
					.getStringConfig(ConfigManager.Configuration.LIGHTCOMMAND_ENUM);
			setFixedParamValue(Keys.lc.toString(), lightCommandEnum);
		}
		setFixedParamValue(Keys.eki.toString(), "1");
	}

	@Override
	protected void handleCmdReceived() {
		final Context appContext = context;
		String mssConfigs = getParamValue(Keys.ucs.toString());
		ConfigManager configManager = ConfigManager.getInstance(appContext);
		LogFacade.debug(TAG, "In Upgrade Command ");

		if (mssConfigs != null) {
			int mssFreeEnum = 0;	
			int mssTrialEnum = 0;
			int mssPaidEnum = 0;
			int mssDisplayEnum = 0;
			
			final StringTokenizer stringtokenizer = new StringTokenizer(mssConfigs, ",");
			LogFacade.debug(TAG, "Updating UCS value on Upgrade command");
			try {
				// Values are stored one at a time, so a bad third token still leaves free and
				// trial saved. Listeners are notified only after all four parse.
				mssFreeEnum = Integer.parseInt(stringtokenizer.nextToken());
				configManager.setConfigValue(ConfigManager.Configuration.MSS_FREE_ENUM,
						mssFreeEnum);
				mssTrialEnum = Integer.parseInt(stringtokenizer.nextToken());
				configManager.setConfigValue(ConfigManager.Configuration.MSS_TRIAL_ENUM,
						mssTrialEnum);
				mssPaidEnum = Integer.parseInt(stringtokenizer.nextToken());
				configManager.setConfigValue(ConfigManager.Configuration.MSS_PAID_ENUM,
						mssPaidEnum);
				mssDisplayEnum = Integer.parseInt(stringtokenizer.nextToken());
				configManager.setConfigValue(ConfigManager.Configuration.MSS_DISPLAY_ENUM,
						mssDisplayEnum);
				JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(context);
				junkFilouDelegate.notifyListenersAsync();
			} catch (NumberFormatException numberformatexception) {
				LogFacade.warn(TAG, "Error in parsing mss enums", numberformatexception);
			} catch (NoSuchElementException nosuchelementexception) {
				LogFacade.warn(TAG, "Error in parsing mss enums", nosuchelementexception);
			}
			}
		
		String encKeyId = getParamValue(Keys.ki.toString());
		// ki is written on every received upgrade, whether or not the reply carried it.
		try {
			// set extended key ID here.
			
			configManager.setConfigValue(
					ConfigManager.Configuration.ENC_KEY_ID, encKeyId);
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "Get extend ki = "
						+ encKeyId);
			}
		} catch (UseConfigSpecificMethod e) {
			LogFacade.warn(TAG, "Error in parsing ki",e);
		}
		// When ucs also parsed fully, listeners are notified a second time here.
		if (pendingSync) {
			JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(
					context);
			junkFilouDelegate.notifyListenersAsync();
			pendingSync = false;
		}
	}

    @Override
    protected String buildResponse() {
        return null;
    }

}
