package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.StorageManagerDelegate;

/**
 * Class to provide local storage for AP component 
 *
 */
public final class AppConfigStorage extends PrefsStorage {

	/** Instantiates a new AP config storage. */
	public AppConfigStorage(Context context, String contentName) {
		super(context, contentName);
	}

	/**
	 * Each helper fetches the item registered as "com.zenrivio.ap.cfg" and casts it, which relies on
	 * APStorageAgent providing an AppConfigStorage under that name.
	 */
	public static int getInt(Context context, String name, int def) {
		AppConfigStorage item = (AppConfigStorage) new StorageManagerDelegate(
				context).getItem("com.zenrivio.ap.cfg");
		return item.getInt(name, def);
	}

	public static final void clear(Context context) {
		AppConfigStorage item = (AppConfigStorage) new StorageManagerDelegate(
				context).getItem("com.zenrivio.ap.cfg");
		item.clear();
	}
	
	public static boolean getBoolean(Context context, String name, boolean def) {
		AppConfigStorage item = (AppConfigStorage) new StorageManagerDelegate(
				context).getItem("com.zenrivio.ap.cfg");
		return item.getBoolean(name, def);
	}
}
