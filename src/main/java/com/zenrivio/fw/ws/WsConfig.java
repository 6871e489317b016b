/*
 * Static helpers that read and write the storage found under the name "ws.cfg", the name
 * WsConfigStore gives its preferences. Each call creates a new StorageManagerDelegate to look it
 * up.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public class WsConfig {
	public static final int getInt(Context context, String key, int defaultValue) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage data = (Storage)manager.getItem("ws.cfg");
		return data.getInt(key, defaultValue);
	}

	public static final boolean getBoolean(Context context, String key, boolean defaultValue) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage data = (Storage)manager.getItem("ws.cfg");
		return data.getBoolean(key, defaultValue);
	}

	public static final void setBoolean(Context context, String key, boolean value) {
		
		// Writes to enable_backup_reminder are dropped without error; any other key is committed
		// at once.
		if(!"enable_backup_reminder".equals(key))
		{
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage data = (Storage)manager.getItem("ws.cfg");
		data.edit().putBoolean(key, value).commit();
		}
	}
}
