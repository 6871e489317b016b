/*
 * Lazily builds one shared CloudSettings behind the SettingsStore type; synchronized so only one
 * is created.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;

class SettingsHolder {

	private static SettingsStore instance = null;
	
	static final synchronized SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new CloudSettings(context);
		}
		return instance;
	}
}
