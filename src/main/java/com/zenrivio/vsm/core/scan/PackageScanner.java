/*
 * Reacts to package broadcasts from PackageBroadcastReceiver. A newly added package is submitted
 * for scanning through the realtime scan manager, and a removed package is reported to the threat
 * manager by its app threat id. enable() and disable() register and unregister the listener and
 * toggle a private enabled flag under the object's lock; that flag gates only the add path. Scans
 * are submitted under the label OasScanApp, using an ApplicationEnumerator subclass that names the
 * single package.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.vsm.core.threat.PackageHelper;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver.Listener;

/**
 * PackageScanner (class) - all package intents are handled here.
 * 
 */
public class PackageScanner extends BaseScanner implements Listener {

    private static final String LOG_TAG = "OasPackageScan";

    /**
     * Gates scanning of added packages; removal reports ignore it.
     */
    private boolean enabled = false;
    
    /**
     * Constructor
     * 
     * @param context
     * 				Caller class context
     */
    public PackageScanner(Context context, RealtimeScanManager sdkScanner) {
        super(context, sdkScanner);
    }

    /**
     * Scan the package item.
     * 
     * @param packageName
     * 			Package name to be scanned
     */
    private void scanPackage(String packageName) {
        // A null package info means no scan is submitted for that name.
        if(PackageHelper.getPackageInfo(context, packageName) != null) {
            ApplicationEnumerator request = new PackageScanRequest(context, packageName);
            request.setScanFlags(200);
            sdkScanner.submit(getScanName(), request);
        }
    }

    /**
     * Package scan request.
     * 
     */
    private static class PackageScanRequest extends ApplicationEnumerator {
        private String packageName = null;
        public PackageScanRequest(Context context, String packageName) {
            super(context, packageName);
            this.packageName = packageName;
        }

        @Override
        public String getPackageName() {
            return this.packageName;
        }
    }


    @Override
    public void enable() {
        synchronized (this) {
            // The listener is registered only on the first call; repeat calls while enabled do
            // nothing.
            if(!enabled) {
                PackageBroadcastReceiver.register(this);
                enabled = true;
                LogFacade.debug(LOG_TAG, "PackageScan OAS enabled");
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Package name parsed from the intent data; an empty name or a missing action ends
        // handling.
        String pkgName = PackageHelper.extractPackageName(intent.getDataString());

        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(action)) {
            return;
        }

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            String msg = "onReceive: action: " + action + ", pkgName: " + pkgName;
            LogFacade.debug(LOG_TAG, msg);
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if(enabled) {
                scanPackage(pkgName);
            }
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            boolean replaced = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Removal is reported whether or not the scanner is enabled. The threat id is built
            // from the APP content type name and the package name, and a missing ThreatMgr service
            // skips the report.
            ThreatManager2 tm = (ThreatManager2) SdkRegistry.getInstance(context).getService("sdk:ThreatMgr");
            if(tm != null) {
                if(replaced) {
                    tm.report(Threat.makeId(ContentType.APP.getTypeName(), pkgName), Integer.MAX_VALUE);
                }
                else {
                    tm.report(Threat.makeId(ContentType.APP.getTypeName(), pkgName), Integer.MAX_VALUE);
                }
            }
        }
    }
    
    
    @Override
    public void disable() {
        synchronized (this) {
            // Runs unconditionally, so calling disable() on a scanner that was never enabled still
            // unregisters it.
            enabled = false;
            PackageBroadcastReceiver.unregister(this);
            LogFacade.debug(LOG_TAG, "PackageScan OAS disabled");
        }
    }

    @Override
    public String getScanName() {
        return "OasScanApp";
    }
}
