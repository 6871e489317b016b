/*
 * Turns cloud reputation updates about installed apps into threat reports or rescans. enable
 * registers ReputationCallback with the reputation manager once, and disable removes it; both
 * toggle the inherited started flag under listenerLock. For each update, a background task walks
 * the entries that carry a cert rule. Trusted packages are only logged. Infected ones become a
 * Threat with the rating attached, and clean ones are resubmitted as a scan object for the app's
 * threat id. The scanType from OasScanBase goes with every submission.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.ReputationManager;
import com.zenrivio.cloudscan.scan.ScanCriteria;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ThreatScanObj;
import com.zenrivio.vsm.core.threat.ThreatTypes;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.sdk.TrustedThreatManager;

import java.util.List;

public class OasAppScan extends OasScanBase {
    private class ReputationCallback implements ReputationManager.ReputationObserver {
        @Override
        public void onEntriesUpdated(final List<ScanCriteria> entries) {
            // Updates are ignored while disabled, and also when the list is null or empty.
            if (started == false ||
                entries == null ||
                entries.size() == 0) {
                return;
            }

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "onChange repution list size: " + entries.size());
            }
            
            // The work runs off the callback thread. The task reads the same entries list object
            // it was given; the list is not copied here.
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    for (ScanCriteria entry : entries) {
                        if(null == entry.certRule) {
                            continue;
                        } else if( trustedThreatManager != null && trustedThreatManager.isTrusted(entry.certRule.packageName) ) {
                            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                LogFacade.debug(TAG, "Trusted application: " + entry.certRule.packageName);
                            }
                        } else if (threatManager.isInfected(entry.certRule)) {
                            if( LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                LogFacade.debug(TAG, "Receive an infected reputation: " + entry.certRule.packageName);
                            }
                            
                            // Each infected entry adds a 2-second pause, with errors ignored, so
                            // an update with 3 infected entries takes at least 6 seconds to
                            // finish.
                            try{ Thread.sleep(2000); } catch(Exception e){}
                            
                            Threat threat = ThreatTypes.buildThreat(context, entry.certRule, scanType);
                            // The numeric reputation rating is stored as a string under this meta
                            // key.
                            threat.setMeta("ThreatMeta.McRepRating", Integer.toString(entry.certRule.rating));
                            sdkScanner.submit(threat);
                        } else if (threatManager.isClean(entry.certRule)) {
                            if( LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                LogFacade.debug(TAG, "Receive a clean reputation: " + entry.certRule.packageName);
                            }
                            
                            // The id combines the app content type name with the package name.
                            // Threat.fromId rebuilds a threat from that id so the clean verdict
                            // can be submitted as a scan object.
                            String threatId = Threat.makeId(ContentType.APP.getName(), entry.certRule.packageName);
                            if (threatManager.isKnown(threatId)) { }
                            sdkScanner.submit(new ThreatScanObj(context, Threat.fromId(threatId)), scanType);                            
                        }
                    }
                }
            });            
        }

        @Override
        public void onPackagesRemoved(List<String> names) {
        }
    }
    
    
    private static final String TAG = "AssistOasPackageScan";

    private ThreatManager2 threatManager = null;
    private TrustedThreatManager trustedThreatManager = null;
    private ReputationCallback reputationCallback = new ReputationCallback();    
    private Object listenerLock = new Object();

    public OasAppScan(Context context, int scanType, RealtimeScanManager scanMgr) {
        super(context, scanType, scanMgr);
        // Both managers are fetched from SdkRegistry by name and cast. A missing trusted manager
        // is tolerated by the null check in the callback.
        threatManager = (ThreatManager2) SdkRegistry.getInstance(this.context).getAs("sdk:ThreatMgr");
        trustedThreatManager = (TrustedThreatManager) SdkRegistry.getInstance(this.context).getAs("sdk:TrustedThreatMgr");
    }

    @Override
    public String getScanName() {
        return "OasScanApp";
    }

    @Override
    public void enable() {
        // Holding listenerLock keeps the started flag and the observer registration in step, so
        // repeated enable calls add the observer only once.
        synchronized(listenerLock){
            if(false == started){
                started = true;
                CloudScanSwitch.getInstance(context).getReputationManager().addObserver(
                        1, reputationCallback);
                
            }
        }
    }
    
    @Override
    public void disable(){
        synchronized(listenerLock){
            if(true == started){
                started = false;
                CloudScanSwitch.getInstance(context).getReputationManager().removeObserver(reputationCallback);
                
            }
        }
    }
}
