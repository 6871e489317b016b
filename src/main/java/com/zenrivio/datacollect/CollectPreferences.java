package com.zenrivio.datacollect;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;

/**
 * Storage to store all the preferences used by collection services.
 * 
 */
public class CollectPreferences extends PrefsStorage {

	/**
	 * Constructs PrefsStorage.
	 * 
	 * @param context
	 *            Context
	 */
	public CollectPreferences(Context context) {
		super(context, "ba.cloud.collect");
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		// Dropping these keys makes DataCollectionManager use its built-in defaults after an
		// upgrade. This happens before the base upgrade runs.
		Storage.Editor editor = edit();

		editor.remove("level_config");
		editor.remove("least_count_config");
		editor.remove("unlock_interval");
		editor.remove("unlock_time");
		editor.commit();

		super.onUpgrade(oldVersion, newVersion);
	}
}
