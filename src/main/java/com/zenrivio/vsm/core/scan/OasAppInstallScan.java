/*
 * Holds an app installation until a scan of the package finishes or times out, and reports the
 * result to a listener. allowInstall submits a scan object for the package and blocks on waitLock
 * for up to timeoutSeconds. PreInstallScanner.onScanResult stores the result and wakes that wait,
 * but only for the object still held in pendingObj. onInstalled releases the pending object,
 * clears the result and also wakes the wait. enable and disable register or unregister this
 * listener with the pre-installation monitor capability, using the inherited started flag under
 * lock.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.zenrivio.capability.CapabilityLookup;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.vsm.sdk.RealtimeScanManager;

/**
 * OasAppInstallScan will scan applications in real time before installing
 * applications
 */
public class OasAppInstallScan extends BaseScanner implements
        AppPreInstallationMonitor.AppInstallListener {
    public interface PreInstallListener {
        public void onScanFinished(String pkgName, ScanResult2 scanResult,
                ApplicationInfo appInfo);
    }

    private class PreInstallScanner extends McsScanEngineScanner {
        public PreInstallScanner(int priority, int options) {
            super(priority, options);
        }

        @Override
        protected void onScanResult(ScanObj scanObj, ScanResult2 scanResult2) {
            // Compared by identity. A result for any object other than the current pending one is
            // only logged, so a result arriving after onInstalled cleared pendingObj is dropped.
            if (scanObj == pendingObj) {
                OasAppInstallScan.this.scanResult = scanResult2;

                // brief pause before waking the waiting install thread
                try {
                    // The notify below still runs if this 100 ms sleep is interrupted.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                synchronized (waitLock) {
                    if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                        LogFacade.debug(logTag, "MCS: onScanResult waked: "
                                + scanObj.getDescription());
                    }
                    // Wakes the thread blocked in allowInstall, which then reads scanResult.
                    waitLock.notify();
                }
            } else {
                if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                    LogFacade.debug(logTag, "MCS: late onScanResult: "
                            + scanObj.getDescription());
                }
            }
        }
    }

    private final String logTag = "OasAppPreInstallScan";
    private final AppPreInstallationMonitor appSecurityCapability;
    private final PreInstallListener preInstallListener;
    private final Context appContext;
    private Object lock = new Object();
    private McsScanEngineScanner scanSession = null;
    private final int startDelay = 0;
    /**
     * Used as 1000 * 30 = 30000 ms for the wait in allowInstall.
     */
    private final int timeoutSeconds = 30;
    private final Object waitLock = new Object();
    /**
     * Set by allowInstall and cleared by onInstalled; onScanResult uses it to tell the current
     * scan from a late one.
     */
    private ScanObj pendingObj = null;
    private ScanResult2 scanResult = null;

    public OasAppInstallScan(Context ctx, RealtimeScanManager scanMgr,
                PreInstallListener listener,
                OasScanOptions options) {
        super(ctx, scanMgr);
        appContext = ctx.getApplicationContext();
        // Both lookups go through string service names and casts, so a registry that returns
        // another type fails here with ClassCastException.
        CapabilityLookup lookup = (CapabilityLookup) ServiceManager
                .getInstance(appContext).findService(
                        "mfe:CapabilityManager");
        appSecurityCapability = (AppPreInstallationMonitor) lookup
                .getCapability("mfe:AppPreInstallationMonitorCapability");
        preInstallListener = listener;
        scanSession = new PreInstallScanner(0, 0);
        scanSession.setAppPriority(options.enabled);            // enable app priority scan
        scanSession.setExtraFlags(options.verbose); // add verbose flag
    }

    @Override
    public boolean allowInstall(String pkgName, ApplicationInfo appInfo) {
        boolean rc = true;

        // Locking on scanSession serializes allowInstall calls, so pendingObj and scanResult
        // belong to one package at a time.
        synchronized (scanSession) {
            // The loop body runs once; break jumps straight to the return with rc still true.
            do {
                // Cleared first so a result from an earlier package cannot be read for this one.
                scanResult = null;
                // start a scan session
                try {
                    pendingObj = new FileScanObj(pkgName);
                    pendingObj.setPriority(200);
                    scanSession.scan(pendingObj);
                } catch (NullPointerException e) {
                    // A NullPointerException while building or submitting the scan skips the wait
                    // and allows the install.
                    break;
                }

                if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                    LogFacade.debug(logTag,
                            "onAppPreInstall: scan started for " + pkgName);
                }

                // wait for scan end
                synchronized (waitLock) {
                    try {
                        // This is a single timed wait with no loop, so any notify on waitLock ends
                        // it: a scan result, onInstalled, or the 30000 ms timeout.
                        waitLock.wait(1000 * timeoutSeconds);
                    } catch (InterruptedException e) {
                    }
                }

                // When wake is caused by timeout, scanResult is null
                if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                    LogFacade.debug(logTag, "onAppPreInstall: scan ended for "
                            + pkgName);
                }

                // The listener is told only when a result arrived; a timeout or an onInstalled
                // wake leaves scanResult null and skips it.
                if (null != preInstallListener && null != scanResult) {
                    preInstallListener.onScanFinished(pkgName, scanResult,
                            appInfo);
                }

                // Returns true only when no result was recorded. After a timeout it returns true,
                // and any delivered result makes it return false.
                rc = (null == scanResult) ? true : false;
            } while (false);
        }
        return rc;
    }

    @Override
    public void disable() {
        synchronized (lock) {
            if (null != appSecurityCapability) {
                // Unregisters only if registration happened and the capability is still available;
                // otherwise started stays as it was.
                if (started && appSecurityCapability.isAvailable()) {
                    appSecurityCapability.unregisterListener(this);
                    started = false;
                }
            }
        }
    }

    @Override
    public void enable() {
        synchronized (lock) {
            if (null != appSecurityCapability) {
                if (!started && appSecurityCapability.isAvailable()) {
                    // Registers with priority 0 and marks the scanner started only when the
                    // capability reports itself available, so a later enable can retry.
                    appSecurityCapability.registerPrioritizedListener(this, 0);
                    started = true;
                }
            }
        }
    }

    @Override
    public void onInstalled(String pkgName, ApplicationInfo appInfo) {
        LogFacade.debug(logTag, "onAppPreInstallEnd");   
        // release ScanObj that has not notified yet
        try {
            // A NullPointerException here means there was no pending object; it is swallowed.
            pendingObj.release();
        } catch (NullPointerException e) {
        }
        pendingObj = null;
        // Clearing the result before notifying makes a waiting allowInstall see null and return
        // true.
        scanResult = null;
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public String getScanName() {
        return "OasScanAppPreInstall";
    }

}
