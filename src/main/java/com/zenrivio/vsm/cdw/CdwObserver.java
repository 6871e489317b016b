/*
 * Receives scan-finished data as a positional argument array. For a full scan marked by the
 * Boolean flag at index 5, it copies the results and hands them to ScanReportBuilder on a
 * background thread.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ScanResult2;

import java.util.ArrayList;
import java.util.List;

public class CdwObserver {
	private static final String TAG = "VSMCDWObserver";
	
	private static Object sLock = new Object();
	private static CdwObserver sInstance = null;

	Context context = null;	
	
	/**
	 * Public, so an instance built here is separate from the one getInstance keeps.
	 */
	public CdwObserver(Context ctx) {
		context = ctx;
	}
	
	public static CdwObserver getInstance(Context ctx) {
		synchronized (sLock) {
			if (sInstance == null) {
				if (ctx == null) {
					return null;
				}
				
				LogFacade.debug(TAG, "New VSMCDWObserver instance");
	
				sInstance = new CdwObserver(ctx);
			}
			
			return sInstance;
		}
	}
	
	/**
	 * Expected order is scan type, file count, infected count, the count passed on as deleted
	 * files, the result list, a Boolean flag and a list of threat entries. Wrong types throw
	 * ClassCastException.
	 */
	public void onScanFinished(Object... params) {
			
			Boolean fs = (Boolean)params[5];
			
			int scanType = (Integer) params[0];
			// scan type 6 is the full scan
			if(fs.booleanValue() && 6 == scanType){
				final int fileCount = (Integer) params[1];
				final int infectedFiles = (Integer) params[2];
				final int deletedFiles = (Integer) params[3];
				// The lists are copied before going to the background thread, so the caller can
				// clear its own lists right after, as CdwReportGenerator does.
				final List<ScanResult2> scanResults = new ArrayList<ScanResult2>(
						(List<ScanResult2>) params[4]);
				final List<Object> cacheNames = new ArrayList<Object>(((List<Object>) params[6]));
				BackgroundExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						LogFacade.debug(TAG, "Full scan completed, report to CDW.");
		
						ScanReportBuilder.sendScanReport(context, fileCount, infectedFiles,
								deletedFiles, scanResults,cacheNames);
						
						LogFacade.debug(TAG, "Completed to report to CDW!");
					}
				}); 
				
			}
			

	}
}
