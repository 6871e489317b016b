/*
 * Lazily creates one CloudScannerImpl from the application context; synchronized so concurrent
 * first calls share it.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;

class CloudScannerHolder {
	private static CloudScanner instance = null;
	
	static final synchronized CloudScanner getInstance(Context context) {
		if (instance == null) {
			instance = new CloudScannerImpl(context.getApplicationContext());
		}
		return instance;
	}
}
