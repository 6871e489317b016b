/*
 * Starts a scan of removable storage after the device boots. enable() registers the object with
 * BootupBroadcastReceiver and sets started. On a background thread it then checks the receiver's
 * pending boot-scan flag; if the flag is set and the device has been up less than two minutes, it
 * clears the flag and schedules runBootScan on a Timer two minutes later. onReceive() runs the
 * same scan at once, but only while started. runBootScan builds a ScanJob from a file enumerator
 * over the storage paths and one scan engine configured from the options, then submits it to the
 * device scan manager found in SdkRegistry.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.utils.MountsHelper;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanTarget;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver;
import com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver.Listener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OnBootScanner (class) - OnBoot intents are handled here
 * 
 */
public class OnBootScanner extends BaseScanner implements Listener {
	
    private static final String LOG_TAG = "OasOnBootScan";
    /**
     * Options read on every scan for the engine's priority and extra flags, so they must be
     * non-null whenever a scan runs.
     */
    private OasScanOptions config = null;
    
    public OnBootScanner(Context context, RealtimeScanManager sdkScanner, OasScanOptions config) {
        super(context, sdkScanner);
        this.config = config;
    }
   
    private void runBootScan() {
    	LogFacade.debug(LOG_TAG, "processBootScan");
        try {
            // Removable mounts narrowed to valid storage paths; a null result skips the scan
            // entirely.
            final String[] paths = MountsHelper.filterValidStoragePaths(MountsHelper.getRemovableStoragePaths(context));
            if (paths != null) {
                ArrayList<String> list = new ArrayList<String>();
                for (String path : paths) {
                    if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                        LogFacade.debug(LOG_TAG, "Send request to scan: " + path);
                    }
                    list.add(path);
                }
                // This local hides the inherited sdkScanner field, so the job goes to the device
                // scan manager looked up by name; if that service is missing, the request is
                // dropped silently.
                DeviceScanManager sdkScanner = (DeviceScanManager) SdkRegistry.getInstance(context).getService("sdk:DeviceScanMgr");
                if(sdkScanner != null) {                	
                	LinkedList<ContentEnumerator> enumeratorList = new LinkedList<ContentEnumerator>();
                	enumeratorList.add(new FileEnumerator(context, list));
                    LinkedList<Scanner> scannerList = new LinkedList<Scanner>();
                    McsScanEngineScanner engine = new McsScanEngineScanner(context);
                    engine.setAppPriority(config.enabled);
                    engine.setExtraFlags(config.verbose);
                    scannerList.add(engine);
                    ScanTarget target = new ScanJob(getScanName(), null, scannerList, enumeratorList, false);
                    sdkScanner.submit(target, null);
                }
            }
        } catch (Exception e) {
            // Any failure while collecting paths or submitting is logged at verbose level and
            // swallowed, so a boot event never raises an exception.
            LogFacade.verbose(LOG_TAG, "send boot scan request exception", e);
        }
    }

	@Override
	public synchronized void enable() {
		LogFacade.debug(LOG_TAG, "OasOnBootScan scan is enabled");
		if (!started) {
	        BootupBroadcastReceiver.register(OnBootScanner.this);
			started = true;
	
	        BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					boolean onBootFlag = BootupBroadcastReceiver.isOnBootScanPending();
					if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) 
		    		{
		             LogFacade.debug(LOG_TAG, "onbootScanFlag: "+onBootFlag+" "+SystemClock.elapsedRealtime());  
		        	} 
					// A scan is scheduled only if a boot scan is pending and uptime is under
					// 120000 ms. For example, at 45000 ms the scan runs about 165000 ms after
					// boot, while at 130000 ms nothing is scheduled.
					if (onBootFlag && (SystemClock.elapsedRealtime()<120000))
			    	{
						// The flag is cleared before scheduling, so a later disable and enable
						// does not schedule a second boot scan.
						BootupBroadcastReceiver.clearOnBootScanPending();
				        new Timer().schedule(new TimerTask(){
							@Override
							public void run() {
								runBootScan();	// kick off boot scan after timeout
							}
				        }, 120000);	// 2 min timeout
			    	}		    	
				}        	
	        });
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "onBootUp callback. " + started);
        }
        if(started) {
        	runBootScan();
        }
	}

	
	@Override
	public synchronized void disable() {
		LogFacade.debug(LOG_TAG, "OasOnBootScan scan is disabled");
        if (started) {
        	started=false;
        	BootupBroadcastReceiver.unregister(OnBootScanner.this);
        }
	}

	@Override
	public String getScanName() {
		return "OasScanBoot";
	}
}
