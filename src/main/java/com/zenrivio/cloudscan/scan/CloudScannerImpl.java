/*
 * Gates cloud scans on a started flag and forwards them to the shared ScanTaskDispatcher. start
 * fetches and starts the dispatcher once and sets enabled; stop clears enabled, stops the
 * dispatcher and drops it, so every scan call throws until start runs again. The shorter overloads
 * pass apkAction 1.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.List;

class CloudScannerImpl implements CloudScanner {
	private Context context;
	private boolean enabled = false;
	private ScanTaskDispatcher engine;

	CloudScannerImpl(Context context) {
		this.context = context.getApplicationContext();
	}
	
	@Override
	synchronized public ScanTask scanPackage(String pkgName, ScanCallback callback)
			throws Exception {
		return scanPackage(pkgName,callback,1);
	}
	
	@Override
	public ScanTask scanPackage(String pkgName, ScanCallback callback, int apkAction)
			throws Exception {
		// Checked before engine is touched, since engine stays null until start.
		if (!enabled) throw new Exception("The cloud scan is disabled!");
		
		if (LogFacade.isLoggable("CloudScannerImpl", Log.DEBUG)) {
			LogFacade.debug("CloudScannerImpl", "pkgName = "+ pkgName);
		}
		
		return engine.scan(pkgName, callback, apkAction);
	}

	@Override
	synchronized public ScanTask scanPackages(List<String> pkgNames, ScanOptions2 options,
			ScanCallback callback) throws Exception {
		return scanPackages(pkgNames, options, callback, 1);
	}	

	public ScanTask scanPackages(List<String> pkgList, ScanOptions2 options,
			ScanCallback callback, int apkAction) throws Exception {
		if (!enabled) throw new Exception("The cloud scan is disabled!");
		
		if (LogFacade.isLoggable("CloudScannerImpl", Log.DEBUG)) {
			LogFacade.debug("CloudScannerImpl", "pkgList.size() = " + pkgList.size());
		}
		
		return engine.scan(pkgList, options, callback, apkAction);
	}

	/**
	 * A second call does nothing; enabled is set only after engine.start returns, so a throwing
	 * start leaves scans disabled.
	 */
	synchronized void start() {
		if (!enabled) {
			engine = ScanTaskDispatcher.getInstance(context);
			engine.start();
			enabled = true;
		}
	}
	
	synchronized void stop() {
		if (enabled) {
			enabled = false;
			if (engine != null) {
				engine.stop();
				engine = null;
			}
		}
	}
}
