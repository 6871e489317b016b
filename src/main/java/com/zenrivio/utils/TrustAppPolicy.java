/*
 * Drops merged app scan results for apps that TrustedAppManager lists as trusted, when their
 * threats qualify; every other result is passed through.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.DefaultScanPolicy;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.trust.TrustedAppManager;

public class TrustAppPolicy extends DefaultScanPolicy {
    private final String mTag = "TrustAppPolicy";
    protected final Context mAppContext;

    public TrustAppPolicy(Context context) {
        mAppContext = context.getApplicationContext();
    }

    @Override
    public ScanResult2 mergeResult(ScanResult2 current, ScanResult2 next) {
        current = super.mergeResult(current, next);
        if (current != null && current.getContentType().equals(ContentType.APP.getTypeString())) {
            boolean canBeTrusted = false;
            Threat[] threats_ = current.getThreats();
            if (threats_ != null && threats_.length > 0) {
                for (Threat threat_ : threats_) {
                    String strCloudRating = threat_.getMeta("ThreatMeta.McRepRating");
                    if (strCloudRating != null) {
                        if(LogFacade.isLoggable(mTag, Log.DEBUG)) {
                            LogFacade.debug(mTag, "strCloudRating: " + strCloudRating);
                        }
                        try {
                            int cloudRating = Integer.parseInt(strCloudRating);
                            if(cloudRating == 3) {
                                canBeTrusted = true;
                            }
                        } catch (NumberFormatException e){

                        }
                    } else {
                        if(LogFacade.isLoggable(mTag, Log.DEBUG)) {
                            LogFacade.debug(mTag, "getType: " + threat_.getType().toString());
                        }
                        if(threat_.getType() == Threat.Type.PUP || threat_.getType() == Threat.Type.PUP_ADWARE
                                || threat_.getType() == Threat.Type.PUP_SPYWARE || threat_.getType() == Threat.Type.Suspicious) {
                            canBeTrusted = true;
                        }
                    }
                }

            }
            if(LogFacade.isLoggable(mTag, Log.DEBUG)) {
                LogFacade.debug(mTag, "canBeTrusted: " + canBeTrusted);
            }
            if (canBeTrusted) {
                TrustedAppManager appMgr = TrustedAppManager.getInstance(mAppContext);
                if (appMgr.isTrusted(current.getContent().getName())) {
                    return null;
                }
            }
        }
        return current;
    }

    /**
     * Declares app content as the type this policy handles, matching the type check in
     * mergeResult.
     */
    @Override
    public String getContentType() {
        return ContentType.APP.getTypeString();
    }
}
