/*
 * Wraps the "Analytics" shared preferences as the storage named "branding.referrer". It holds the
 * branding ID, the install ID, custom parameters and the force-device flags. The static helpers
 * find that storage by name through a new StorageManagerDelegate on each call, so any code that
 * has a Context can read or write it. The branding ID is copied over from the legacy policy
 * storage on upgrade and after clear().
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

final class BrandingPrefs extends PrefsStorage {
	public final static String KEY_BRANDING_ID = "bid";
	
	public final static String KEY_INSTALL_ID = "iid";
	public final static String KEY_CUSTOM_PARAMS = "pk";
	public final static String KEY_FORCE_TABLET = "force_tablet";
	public final static String KEY_FORCE_PHONE = "force_phone";
	
	static final String KEY_OLD_CAMPAIGN_NAME = "campaign_name";
	
	public BrandingPrefs(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		super(context,
				"branding.referrer",
				context.getSharedPreferences("Analytics", 0));
	}
	
	private final void migrateBrandingId() {
		// take the branding ID from the legacy policy storage if none is stored yet
		if (TextUtils.isEmpty(getString(BrandingPrefs.KEY_BRANDING_ID, null))) {
			String referrer = ((Storage) new StorageManagerDelegate(getContext())
					.getItem("legacy.policy_manager"))
					.getString("branding_id", null);
			// Only a non-empty legacy value is copied, and only when no branding ID is stored, so
			// an existing ID is never overwritten.
			if (!TextUtils.isEmpty(referrer)) {
				edit()
					.putString(BrandingPrefs.KEY_BRANDING_ID, referrer)
					.commit();
			}
		}
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		// Runs before the base upgrade, so the branding ID is in place when the base upgrade runs.
		migrateBrandingId();
		super.onUpgrade(oldVersion, newVersion);
	}
	
	@Override
	public void clear() {
		edit()
			.clear()
			.commit();
		
		// Re-migrates after the wipe, so a legacy branding ID survives a clear.
		migrateBrandingId();
		
		writeAttributes();
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}
	
	static final String getString(Context context, String name, String defVal) {
		return ((Storage) new StorageManagerDelegate(context)
			.getItem("branding.referrer"))
			.getString(name, defVal);
	}
	
	static final void putString(Context context, String name, String value) {
		((Storage) new StorageManagerDelegate(context)
			.getItem("branding.referrer"))
			.edit()
			.putString(name, value)
			.commit();
	}
	
	static final boolean contains(Context context, String key) {
		return ((Storage) new StorageManagerDelegate(context)
			.getItem("branding.referrer"))
			.contains(key);
	}
	
	static final boolean getBoolean(Context context, String key, boolean defaultValue) {
		return ((Storage) new StorageManagerDelegate(context)
				.getItem("branding.referrer"))
				.getBoolean(key, defaultValue);
	}
	
	/**
	 * clear(context) empties the keys through the editor only. clearAll calls the storage's own
	 * clear(), which for a BrandingPrefs item runs the override above and so re-migrates the
	 * legacy ID.
	 */
	static final void clear(Context context) {
		((Storage) new StorageManagerDelegate(context)
			.getItem("branding.referrer"))
			.edit()
			.clear()
			.commit();
	}
	
	static final void clearAll(Context context) {
		((Storage) new StorageManagerDelegate(context)
			.getItem("branding.referrer"))
			.clear();
	}
}
