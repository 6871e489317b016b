/*
 * Scans removable storage when it is mounted and cancels that scan when the media goes away. Media
 * broadcasts arrive through SdcardBroadcastReceiver while enable() has the object registered.
 * onReceive passes each intent to a background thread, where onMediaEvent keeps a set of hashes of
 * the paths it treats as mounted. When a path outside the set mounts, it is added, and a ScanJob
 * is submitted for it and stored in scanRequests by path. Unmount, eject, bad removal, or an
 * unreadable or empty mount point removes the path and cancels its stored job by target identity.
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
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.MountsHelper;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanEvent;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanTarget;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.receiver.SdcardBroadcastReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * OnInsertScanner (class) - onInsert scan intents are handled here
 * 
 */
public class OnInsertScanner extends BaseScanner implements SdcardBroadcastReceiver.Listener {
    private static final String LOG_TAG = "OasOnInsertScan";
    final String filePrefix = "file://";
    /**
     * Holds String.hashCode() values rather than paths, so membership compares hashes. It is
     * seeded in the constructor, so storage present at creation is not scanned on its next mount
     * event.
     */
    private final Set<Integer> mountedHashes;	// set of mounted removable storage targets
    private OasScanOptions config = null;
    private DeviceScanManager deviceScanMgr = null;
    /**
     * Last ScanTarget submitted for each path; it is read only when cancelling, and a resubmission
     * overwrites the entry.
     */
    private Map<String,DeviceScanManager.ScanTarget> scanRequests =  new HashMap<String,DeviceScanManager.ScanTarget>();
    
    
    /**
     * Constructor
     * 
     * @param context
     * 				Context of the caller
     */
    public OnInsertScanner(Context context, RealtimeScanManager sdkScanner, OasScanOptions config) {
        super(context, sdkScanner);
        this.config  = config;
        // Cached once here and used only for cancelling; each submission looks the service up
        // again.
        this.deviceScanMgr = (DeviceScanManager) SdkRegistry.getInstance(this.context).getService("sdk:DeviceScanMgr");
        mountedHashes = new HashSet<Integer>();
        // Only removable partitions are listed in the mounted set
        String[] mounts = MountsHelper.getRemovableStoragePaths(this.context);
        if(mounts != null) {
            for(String s : mounts) {
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, s + " added to mounted list.");
                }
                mountedHashes.add(s.hashCode());
            }
        }
    }
    
    /**
     * Is mounted (method) - check the given target is already mounted?
     * 
     * @param target
     * 			Scan target to be verified
     * @return 
     * 			True, if already mounted; False, otherwise
     */
    private boolean isMounted(String target) {
        return mountedHashes.contains(target.hashCode());
    }
    
    private void onMediaEvent(Context context, Intent intent) {
    	// Events in the first 120000 ms after boot are dropped before any bookkeeping, e.g. a
    	// mount seen at 90000 ms is neither scanned nor added to the set.
    	if(!started || SystemClock.elapsedRealtime()<120000) // if the scan is stopped 
    	{	// or trigger by boot, don't submit scan
    		LogFacade.debug(LOG_TAG, "onReceive but On-insert scan OAS disabled, " +
                    "or it's trigger by boot.");
    		return;
    	}
    	
        if (intent == null) {
            return;
        }
        
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String strPath = null;
        String dataS = intent.getDataString();
        if (dataS != null) {
            strPath = dataS.substring(filePrefix.length());
            if (strPath == null) { 
                return;
            }
        }

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "action: " + action + " strPath: " + strPath);
        }

        // Both a mount and the start of media scanning can trigger a scan; the set makes repeated
        // events for one path submit only once until the path is removed.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                || action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            // The start of media scanning gets extra checks before the shared mount logic: the
            // path must exist, be readable, be a directory, equal one of the current removable
            // storage paths and have at least one entry.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                FileUtils file = new FileUtils(strPath);
                if (file == null || !file.exists2() || !file.canRead()) {
                    if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                        LogFacade.debug(LOG_TAG, strPath + " not accessable, remove from mounted list.");
                    }
                    // An inaccessible path is treated as a removal: it is forgotten and any job
                    // already submitted for it is cancelled.
                    removeMounted(strPath);
                    cancelScanRequest(strPath);
                    return;
                }

                if (!file.isDirectory()) {
                    LogFacade.debug(LOG_TAG, "ACTION_MEDIA_SCANNER_STARTED: not a directory return.");
                    return;
                }

                boolean exist = false;
                // Exact string match against the live removable mount list, so a subdirectory or a
                // differently written path is rejected.
                String[] paths = MountsHelper.getRemovableStoragePaths(this.context);
                if (paths != null) {
                    for(String path : paths) {
                        if(strPath.equals(path)) {
                            exist = true;
                            break;
                        }
                    }
                }

                if(!exist) {
                    LogFacade.debug(LOG_TAG, "Not a valid mount point.");
                    return;
                }
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "target path is " + strPath);
                }

                String[] listFiles = file.list();
                // An empty or unlistable directory also drops the path and cancels its scan, so a
                // later event for that path can submit again.
                if (listFiles == null || listFiles.length <= 0) {
                    LogFacade.debug(LOG_TAG, "Dir has no child. sendCancelRequest.");
                    removeMounted(strPath);
                    cancelScanRequest(strPath);
                    return;
                }
            }

            // The path is added before submitting, so a later event for the same path sees it as
            // mounted.
            if (!isMounted(strPath)) {
                addMounted(strPath);
				LogFacade.debug(LOG_TAG, "Not mounted. sendScanRequest.");
                sendScanRequest(strPath);
            }
        }
        else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            // Only paths in the set are cancelled; an unmount of an unknown path does nothing.
            if (isMounted(strPath)) {
                LogFacade.debug(LOG_TAG, "unmounted. sendCancelRequest.");
                removeMounted(strPath);
                cancelScanRequest(strPath);
            }
        }
    }
    
    /**
     * Remove removable storage from the mounted storage list.
     * 
     * @param strPath
     * 			Storage target to be removed
     */
    private void removeMounted(String strPath) {
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, strPath + " removed from mounted");
        }
        mountedHashes.remove(strPath.hashCode());
    }

    /**
     * Add removable storage to the mounted storage list.
     * 
     * @param strPath
     * 			Storage target to be added
     */
    private void addMounted(String strPath) {
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, strPath + " added to mounted");
        }
        mountedHashes.add(strPath.hashCode());
    }
    
    /**
     * Send scan request on the given scan target path.
     * 
     * @param strPath
     * 			Storage target to be scanned
     */
    private void sendScanRequest(String strPath) {
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "-----------sendScanRequest: " + strPath);
        }
        // If the device scan manager is missing, both the submission and the scanRequests entry
        // are skipped, so a later cancel finds nothing.
        DeviceScanManager sdkScanner = (DeviceScanManager) SdkRegistry.getInstance(context).getService("sdk:DeviceScanMgr");
        if(sdkScanner != null) {
        	LinkedList<ContentEnumerator> enumeratorList = new LinkedList<ContentEnumerator>();
        	// Enumerates only this one path, unlike the boot scan, which covers every valid
        	// removable storage path.
        	enumeratorList.add(new FileEnumerator(context, strPath));
            LinkedList<Scanner> scannerList = new LinkedList<Scanner>();
            McsScanEngineScanner engine = new McsScanEngineScanner(context);
            engine.setAppPriority(config.enabled);
            engine.setExtraFlags(config.verbose);            
            scannerList.add(engine);
            ScanTarget t = new ScanJob(getScanName(), null, scannerList, enumeratorList, false);
            sdkScanner.submit(t, null);
            scanRequests.put(strPath, t);
            scanRequests.put(strPath, t);
        }
    }
    
    /**
     * Cancel the scan request submitted for the given scan target path.
     * 
     * @param strPath
     * 			Storage target whose scan is cancelled
     */
    private void cancelScanRequest(String strPath) {
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "-----------Request to CANCEL scan: " + strPath);
        }
        // Cancels only the job this object submitted for the path, matching the event's target by
        // reference (==), so other jobs with the same label are left alone.
        final ScanTarget target = scanRequests.get(strPath);
        if(target != null && deviceScanMgr != null) {
        	deviceScanMgr.cancel(new DeviceScanManager.ScanFilter() {
        		@Override
        		public boolean matches(ScanEvent event, boolean defaultMatch) {
        			return (target == event.getTarget());
        		}
        	}, true);
        }
    }

    @Override
    public synchronized void enable() {
    	// Registration happens once; repeat calls while started do nothing.
    	if(!started) {
    		LogFacade.debug(LOG_TAG, "On-insert scan OAS enabled");
    		SdcardBroadcastReceiver.register(this);
    		started = true;
    	}
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Media handling, including file checks and directory listing, runs on BackgroundExecutor,
        // so the intent is processed after onReceive returns.
        BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				onMediaEvent(context, intent);
			}
        });
    }
    
    @Override
    public synchronized void disable() {
    	// Unregisters and clears started; onMediaEvent checks started when it runs, so events
    	// already queued are dropped once disabled.
    	if (started) {
    		LogFacade.debug(LOG_TAG, "On-insert scan OAS disabled");
    		started=false;
    		SdcardBroadcastReceiver.unregister(OnInsertScanner.this);
    	}
    }

    @Override
    public String getScanName() {
        return "OasScanInsertion";
    }
}
