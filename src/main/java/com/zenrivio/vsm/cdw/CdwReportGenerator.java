/*
 * Collects threats found while a device scan is running, and when a scan finishes passes counts,
 * results and those threats to CdwObserver for reporting. Two listeners share the threats list:
 * the threat listener appends entries, and the device scan listener clears the list at scan start
 * and after each finish. getInstance creates the managers and listeners once. registerObservers
 * must then be called to attach them, and unregisterObservers detaches them.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanProgress;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.DeviceScanHelper;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.DeviceScanListener;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanEvent;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.sdk.ThreatManager2.ThreatListener;

import java.util.LinkedList;
import java.util.List;

public class CdwReportGenerator {
	private static final String TAG = "VSMCDWReportGenerator";
	/**
	 * Static flag that keeps the listeners from being registered twice.
	 */
	private static boolean sRegistered = false;
	
	private static Object sLock = new Object();
	private static CdwReportGenerator sInstance = null;

	Context context = null;
	private DeviceScanReportObserver deviceScanObserver = null;
	private ThreatListener threatObserver = null;
	private SdkRegistry sdkManager = null;
	private DeviceScanManager deviceScanMgr = null;
	private ThreatManager2 threatMgr = null;
	/**
	 * Grows on each finished scan by the number of type "1" entries and is passed on as the
	 * deleted file count.
	 */
	private int threatCount = 0;
	private List<ThreatEntry> threats = new LinkedList<ThreatEntry>();
	
	private CdwReportGenerator(Context ctx) {
		context = ctx.getApplicationContext();
	}
	
	public static CdwReportGenerator getInstance(Context ctx) {
		synchronized (sLock) {
			if (sInstance == null) {
				if (ctx == null) {
					return null;
				}
				
				LogFacade.debug(TAG, "New VSMCDWReportGenerator instance");
	
				sInstance = new CdwReportGenerator(ctx);
				// Managers are looked up once here; a manager missing at this point stays null and
				// is skipped when registering.
				sInstance.initManagers();
			}
			
			return sInstance;
		}
	}
	
	private void initManagers() {
		sdkManager = SdkRegistry.getInstance(context);
		if (sdkManager != null) {
			deviceScanMgr = (DeviceScanManager)sdkManager.getManager("sdk:DeviceScanMgr");
			threatMgr = (ThreatManager2)sdkManager.getManager("sdk:ThreatMgr");
		}
		
		deviceScanObserver = new DeviceScanReportObserver(context);
		threatObserver = new ThreatReportObserver(context);
	}
	
	public void registerObservers() {
		if (!sRegistered) {
			LogFacade.debug(TAG, "register Observers For CDW");
		
			if (deviceScanMgr != null) {
				LogFacade.debug(TAG, "register DeviceScan Observer for CDW");
				deviceScanMgr.registerListener(deviceScanObserver);
			}
			
			if (threatMgr != null) {
				LogFacade.debug(TAG, "register Threat Observer for CDW");
				threatMgr.registerListener(threatObserver);
			}
			
			sRegistered = true;
		}
	}
	
	public void unregisterObservers() {
		if (sRegistered) {
			LogFacade.debug(TAG, "unregister Observers For CDW");
		
			if (deviceScanMgr != null) {
				LogFacade.debug(TAG, "unregister DeviceScan Observer For CDW");
				deviceScanMgr.unregisterListener(deviceScanObserver);
			}
			
			if (threatMgr != null) {
				LogFacade.debug(TAG, "unregister Threat Observer For CDW");
				threatMgr.unregisterListener(threatObserver);
			}
			
			sRegistered = false;
		}
	}
	
	/**
	 * Type "1" marks an entry recorded during a running scan; entries created by
	 * ThreatReportObserver never have an empty name.
	 */
	public class ThreatEntry {
		public String type = null;
		public String threatName = null;
		
		public ThreatEntry(String t, String name){
		  type = t;
		  threatName = name;
		}
	}
	
	public class DeviceScanReportObserver implements DeviceScanListener {		
		public DeviceScanReportObserver(Context ctx) {
			// Because this is an inner class, the assignment sets the enclosing generator's
			// context field.
			context = ctx.getApplicationContext();		
		}
				
		@Override
		public void onScanStarted(ScanEvent e) {
			LogFacade.debug(TAG, "CdwScanObserver onStart()");
			// Drops threats left over from an earlier scan.
			threats.clear();
		}
	
		@Override
		public void onScanObjectResult(ScanEvent e, ScanObj obj, int ret) {
			
			
		}
	
		@Override
		public void onScanFinished(ScanEvent e, int type, List<ScanResult2> results) {
			LogFacade.debug(TAG, "CdwScanObserver onFinish()");
			// With a null event nothing is reported and the list is kept.
			if(e != null){
					ScanProgress progress = e.getProgress();
				
					for(ThreatEntry entry : threats){
						if(entry.type.equals("1")){
							threatCount ++;
						}				
					}
					
					// Only ScanJob jobs with progress available are reported. For example, 120
					// scanned, 2 infected and two type "1" entries raise threatCount by 2 before
					// the call.
					if (e.getJob() instanceof ScanJob) {
						if(progress != null){
							// The argument order must match the indexes that
							// CdwObserver.onScanFinished reads.
							CdwObserver.getInstance(context).onScanFinished(
							type, (int)progress.scannedCount, (int)progress.infectedCount, threatCount, results, ((ScanJob)e.getJob()).async,threats);
						}
					}
				
				// Clearing here does not affect the report, because CdwObserver copies the list
				// first.
				threats.clear();
			}
		}
	
		@Override
		public void onScanResult(ScanEvent e, ScanResult2 result) {	
		}
	
		@Override
		public void onScanStopped(ScanEvent e) {
			// ignored
		}
	
		@Override
		public void onScanObject(ScanEvent e, ScanObj obj) {
		}
	}
	
	public class ThreatReportObserver implements ThreatListener {
	
		public ThreatReportObserver(Context ctx) {
			context = ctx.getApplicationContext();		
		}	
	
		@Override
		public void onThreatChanged(Threat oldThreat, Threat newThreat) {
			// not used at the moment
		}
	
		@Override
		public void onThreatFound(Threat threat) {
			if (threats != null) {
			String type = "";
				// Threats found outside a running scan are not recorded.
				if(DeviceScanHelper.isScanInProgress(context)){
					type = String.valueOf(1); // 1 = virus
					String name = threat.getName();
					if(name == null || name.length() == 0){
					  // Falls back to a resource string so the entry always has a name.
					  name = context.getString(ResourceIds.string.vsm_str_empty_value);
					}
					threats.add(new ThreatEntry(type,name));
				}
								
			}
		}
	
		@Override
		public void onThreatAdded(Threat threat) {
			// not used
		}
	
		@Override
		public List<String> getExcludedNames() {
			return null;
		}
	}	
}
