/*
 * Scans an object with each scanner in a list, except that the MCS engine scanner is skipped for
 * an app whose reputation rating is already known. The reputation entries come from
 * ReputationManager on first use and are cached in this instance, so later calls reuse the same
 * list. scan counts each scanner it runs as synchronous or asynchronous and returns those counts.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cloudscan.scan.ReputationManager;
import com.zenrivio.cloudscan.scan.ScanCriteria;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.dsf.scan.impl.ThreatScanObj;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scan policy that skips the MCS scan of apps whose reputation rating is already known.
 */
public class ManualScanPolicy extends TrustAppPolicy {

	/**
	 * Loaded lazily by isTrustedByReputation; a null or empty list is fetched again on the next
	 * call, a non-empty one is kept for the life of this policy.
	 */
	private List<ScanCriteria> cachedEntries = null;

	/**
	 * Incremented only when debug logging at level 3 is enabled, so it counts logged skips rather
	 * than all skips.
	 */
	private AtomicInteger ignoredCount = new AtomicInteger(0);

	protected final Context appContext;

	public ManualScanPolicy(Context context) {
		super(context);
		appContext = context.getApplicationContext();
	}

	@Override
	public ScanPolicy.ScanAllocation scan(List<Scanner> scanners, ScanObj so) {
		// When either argument is null, no scanner runs and the allocation is returned as
		// constructed.
		ScanPolicy.ScanAllocation scanAllocation = new ScanPolicy.ScanAllocation();
		if (scanners != null && so != null) {
			for (Scanner scanner : scanners) {
				// A null scanner in the list is reported as trusted, so it is skipped rather than
				// scanned.
				if (!isTrustedByReputation(scanner, so)) {
					if (scanner.isSynchronous()) {
						scanAllocation.syncCount += 1;
					} else {
						scanAllocation.asyncCount += 1;
					}
					// Each scanner runs right after it is counted, so the counts match the
					// scanners actually started.
					scanner.scan(so);
				}
			}
		}
		return scanAllocation;
	}

	private boolean isTrustedByReputation(Scanner scanner, ScanObj so) {
		if (scanner == null || so == null) {
			return true;
		}

		if (cachedEntries == null || cachedEntries.size() == 0) {
			cachedEntries = ReputationManager.getInstance(appContext).getAllEntries();
		}

		// Only an MCS engine scanner paired with a threat scan object can be skipped; every other
		// pair returns false and is scanned.
		if (scanner instanceof McsScanEngineScanner && so instanceof ThreatScanObj) {
			for (ScanCriteria entry : cachedEntries) {
				// The object's id is compared with the entry's package name, so only entries with
				// app info can match.
				if (entry != null && entry.appInfo != null && so.getId().equals(entry.appInfo.packageName)) {
					// A non-zero certificate rule rating counts as known; a matching entry with
					// rating 0 or no rule falls through to false.
					if (entry.certRule != null && entry.certRule.rating != 0) {
						if (LogFacade.isLoggable("ManualScanPolicy", 3)) {
							ignoredCount.incrementAndGet();
							LogFacade.debug("ManualScanPolicy", "trustReputation.rating is known, ignore MCS scan for " + so.getId());
							LogFacade.debug("ManualScanPolicy", "total ignored count is " + ignoredCount.intValue());
						}
						return true;
					}
					// Only the first entry matching the object is considered.
					break;
				}
			}
		}

		return false;
	}

	@Override
	public String getContentType() {
		return ContentType.APP.getTypeName();
	}
}
