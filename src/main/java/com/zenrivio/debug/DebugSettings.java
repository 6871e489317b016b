/*
 * Reads and writes named boolean switches in one private preferences file, shared by both methods
 * through PREFS_NAME.
 */
package com.zenrivio.debug;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Debug switches (for example "debuglog_enabled"), kept in the "debug_settings" preferences.
 */
public final class DebugSettings {
	private static final String PREFS_NAME = "debug_settings";

	private DebugSettings() {
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		// commit() writes synchronously, so a following getBoolean sees the value; its success
		// result is ignored.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
