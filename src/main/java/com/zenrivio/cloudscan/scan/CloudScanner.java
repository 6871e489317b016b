package com.zenrivio.cloudscan.scan;

import java.util.List;

/**
 * Entry point for cloud reputation scans. Every scan method throws while the cloud scan is
 * disabled, so callers must be ready for the exception.
 */
public interface CloudScanner {

	public static interface ScanCallback {
		void onProgress(int progress);
		
		void onItemResult(int batchSize, String pkgName, AppReputation appReputation);
	}
	
	public static interface ScanTask {
	    /**
	     * To cancel the scan task.
	     */
		void cancel();
		
	}

	/**
	 * Options passed to scanPackages; enabled is false unless the caller sets it.
	 */
	public static class ScanOptions2 {
		public boolean enabled = false;
	}
	
	/**
	 * To scan only one APP.
	 * @param pkgName - String, app to be scanned.
	 * @param callback - ScanCallback,
	 * @return ScanTask
	 * @throws Exception if the cloud scan is disabled
	 */
	ScanTask scanPackage(String pkgName, ScanCallback callback) throws Exception;

	/**
	 * To scan only one APP.
	 * @param pkgName - String, app to be scanned.
	 * @param callback - ScanCallback,
	 * @param apkAction - int
	 * @return ScanTask
	 * @throws Exception if the cloud scan is disabled
	 */
	ScanTask scanPackage(String pkgName, ScanCallback callback, int apkAction) throws Exception;
	
	/**
	 * To scan a list of APPs.
	 * 
	 * @param pkgList - apps to be scanned.
	 * @param options - ScanOptions2,
	 * @param callback - ScanCallback,
	 * @return ScanTask
	 * @throws Exception if the cloud scan is disabled
	 */
	ScanTask scanPackages(List<String> pkgList, ScanOptions2 options, ScanCallback callback) throws Exception;

}
