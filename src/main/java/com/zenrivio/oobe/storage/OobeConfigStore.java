/*
 * Prefs-backed store named "oobe.cfg" that OobeStorage reads OOBE settings from.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;

final class OobeConfigStore extends PrefsStorage {
	public OobeConfigStore(Context context) {
		super(context, "oobe.cfg");
	}

}
