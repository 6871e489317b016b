/*
 * Exposes a fixed set of device facts through the read-only Storage interface, working out each
 * value when asked instead of storing it. getBoolean answers only is_tablet, and getString answers
 * csp_id, device_id, phone_number and device_status. Any other key, and any int or long lookup,
 * returns the caller's default. The values come from AppSettings, CommonPhoneUtils or a fresh
 * AppConfigStore, read at the time of each call.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.alvavo.core.settings.AppSettings;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class DeviceProvider implements Storage {
	private final Context appContext;
	
	public DeviceProvider(Context context) {
		// Keeps the application context so the provider does not hold on to an Activity or other
		// short-lived context that was passed in.
		appContext = context.getApplicationContext();
	}
	
	@Override
	public String getName() {
		return "provider.device";
	}
	
	@Override
	public boolean getBoolean(String key, boolean defValue) {
		boolean value = defValue;
		if(key.equals("is_tablet"))
			value = isTablet();
		return value;
	}
	
	@Override
	public int getInt(String key, int defValue) {
		//nop
		return defValue;
	}
	
	@Override
	public long getLong(String key, long defValue) {
		//nop
		return defValue;
	}
	
	@Override
	public String getString(String key, String defValue) {
		String value = defValue;
		// Keys are compared with equals, so matching is exact and case-sensitive: "Device_ID"
		// matches nothing and the default comes back.
		if(key.equals("csp_id"))
			value = getCspId();
		else if(key.equals("device_id")) 
			value = getDeviceId();
		else if(key.equals("phone_number")) 
			value = getPhoneNumber();
		else if(key.equals("device_status")) 
			value = getDeviceStatus();
		return value;
	}
	
	@Override
	public boolean contains(String key) {
		boolean value = false;
		// Must list the same keys the getters answer; a key added to getString or getBoolean but
		// not here reports as absent.
		if(key.equals("is_tablet") || 
				key.equals("device_id") ||
				key.equals("csp_id") ||
				key.equals("phone_number") ||
				key.equals("device_status"))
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
		//nop
		//Read-only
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
	
	private final String getCspId() {
		return AppSettings.getInstance(appContext).getClientId();
	}
	
	private final String getDeviceId() {
		return CommonPhoneUtils.getDeviceId(appContext);
	}
	
	private final String getPhoneNumber() {
		return getData().getPhoneNumber();
	}
	
	private final String getDeviceStatus() {
		return getData().getDeviceStatus();
	}
	
	private final AppConfigStore getData() {
		return AppConfigStore.initBuddyUri(appContext);
	}
	
	private final boolean isTablet() {
		return CommonPhoneUtils.isTablet(appContext);
	}
}
