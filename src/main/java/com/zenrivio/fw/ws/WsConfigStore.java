/*
 * Preference-backed storage named "ws.cfg", the name WsConfig looks up.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;

class WsConfigStore extends PrefsStorage {
	public WsConfigStore(Context context) {
		super(context, "ws.cfg");
	}
}
