/*
 * Exposes the current user's EULA, registration, id, email and country details through the
 * read-only Storage interface. Each lookup reads AppConfigStore or ConfigManager at the time of
 * the call, and any key it does not recognise returns the caller's default. user_registered
 * reports the store's activation flag, and user_reg_time reports the value of getGaRegTime.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

public class UserProvider implements Storage {
	private final Context appContext;
	
	public UserProvider(Context context) {
		appContext = context.getApplicationContext();
	}
	
	@Override
	public String getName() {
		return "provider.user";
	}
	
	@Override
	public boolean getBoolean(String key, boolean defValue) {
		boolean value = defValue;
		if(key.equals("user_accepted_eula") )
			value = isAcceptedEula();
		else if(key.equals("user_registered"))
			value = isRegistered();
		return value;
	}

	@Override
	public int getInt(String key, int defValue) {
		//nop
		return defValue;
	}

	@Override
	public long getLong(String key, long defValue) {
		long value = defValue;
		// user_reg_time is the only key served as a long.
		if(key.equals("user_reg_time"))
			value = getRegTime();
		return value;
	}

	@Override
	public String getString(String key, String defValue) {
		String value = defValue;
		if(key.equals("user_id")) 
			value = getUserId();
		else if(key.equals("user_email")) 
			value = getUserEmail();
		else if(key.equals("user_country")) 
			value = getUserCountry();
		return value;
	}

	@Override
	public boolean contains(String key) {
		boolean value = false;
		// Must list every key handled by getBoolean, getLong and getString; these six make up the
		// full set.
		if(key.equals("user_accepted_eula") || 
				key.equals("user_registered") ||
				key.equals("user_reg_time") ||
				key.equals("user_id") || 
				key.equals("user_email") ||
				key.equals("user_country"))
			value = true;
		return value;
	}
	
	@Override
	public boolean isEmpty() {
		//nop
		return true;
	}
	
	@Override
	public void addListener(Listener listener) {
		//nop
	}
	
	@Override
	public void removeListener(Listener listener) {
		//nop
	}
	
	@Override
	public Editor edit() {
		return null;
	}
	
	@Override
	public void clear() {
		//nop
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		//nop
	}
	
	private final boolean isAcceptedEula() {
		AppConfigStore config = getData();
		return config.isEulaAccepted();
	}
	
	private final boolean isRegistered() {
		AppConfigStore config = getData();
		// Registration here means the activation flag, the same flag FeatureLicenseProvider checks
		// when enabling features.
		return config.isActivated();
	}

	private final long getRegTime() {
		AppConfigStore config = getData();
		return config.getGaRegTime();
	}

    private final String getUserId() {
		AppConfigStore config = getData();
		return config.getUserId();
	}

	private final String getUserEmail() {
		AppConfigStore config = getData();
		return config.getUserEmail();
	}

	private final String getUserCountry() {
		// The country comes from the ORIGIN_COUNTRY setting in ConfigManager, not from the
		// per-user store.
		return ConfigManager.getInstance(appContext).
				getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
	}
	
	private final AppConfigStore getData() {
		return AppConfigStore.initBuddyUri(appContext);
	}
}
