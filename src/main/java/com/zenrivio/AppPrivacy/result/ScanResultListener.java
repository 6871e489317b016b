package com.zenrivio.AppPrivacy.result;

import com.zenrivio.cloudscan.scan.PrivacyReputation;

import java.util.List;

/*
 * This interface is used to monitor for the scan results update
 * and for the packages reported by the reputation manager.
 */
public interface ScanResultListener {
	/**
	 * Called on a background thread while ScanResultManager holds its listener lock.
	 */
	public void onResultsChanged(List<PrivacyReputation> results);
	public void onPackagesChanged(List<String> packages);
}
