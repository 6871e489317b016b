/*
 * Keeps the single instance that stores app action reports for the cloud service and turns their
 * periodic upload on or off. The enabled flag lives in the inherited settings: buildTrigger reads
 * it and setActive writes it. setActive also schedules or cancels the upload through the inherited
 * scheduler calls. reportActions fills in each report's hash, version code and file size, then
 * stores the reports in ActionReportStore. pickRandomTime lets a network change set a new report
 * time and send pending reports at once. setActive and buildTrigger both run under the inherited
 * lock.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.List;

/**
 * The action report manager for the cloud service.
 * 
 */
public class ActionReportManager extends CloudReportScheduler {

    private static final String TAG = "ActionReportManager";
    
    /**
     * Created lazily by getInstance under the class lock; once it exists, later calls return it
     * and do not use the context they pass.
     */
    private static ActionReportManager instance = null;
    
    /**
     * Constructor of the Action Report Manager.
     */
    private ActionReportManager(Context context) {
        super(context);
        // Starts the upload schedule at once when reporting is enabled, and also when context or
        // settings are absent, since buildTrigger then returns true.
        initialize();
    }

    /**
     * Get the singleton of ActionReportManager instance.
     * @param context the context.
     * @return the singleton of the instance.
     */
    public synchronized static ActionReportManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null !");
        }
        if (instance == null) {
            instance = new ActionReportManager(context);
        }

        return instance;
    }

    private void initialize() {
        if (buildTrigger()) {
            scheduleReport();
        }
    }

    /**
     * Schedules reporting only on an off-to-on change and cancels it only on an on-to-off change,
     * then stores the new flag; with no context or settings nothing happens, not even the store.
     */
    public void setActive(boolean enabled) {
        synchronized (lock) {
            if ((context != null) && (settings != null)) {
                if (enabled) {
                    if (!buildTrigger()) {
                        scheduleReport();
                    }
                } else {
                    if (buildTrigger()) {
                        cancelReport();
                    }
                }

                settings.setEnabled(enabled);
            }
        }
    }
    
    public boolean buildTrigger() {
        synchronized (lock) {
            // Missing context or settings count as enabled.
            return (context == null || settings == null) ? true : settings.isEnabled(true);
        }
    }
    
    /**
     * Report actions to the cloud service.
     * 
     * @param actions the list of actions.
     * @return true if it succeeded, false otherwise.
     */
    public boolean reportActions(List<ActionReport> actions) {
        boolean ret = false;
        
        // Returns false without storing anything when the list is null or empty, the context is
        // missing, or reporting is disabled.
        if ((context != null) && (actions != null) && (actions.size() > 0)
                && buildTrigger()) {
            PackageManager pm = context.getPackageManager();
            AppInfoGenerator appInfoGen = AppInfoGenerator.getInstance(context);
            
            try {
                appInfoGen.open();
                // fill out the missing fields of the action reports
                for (ActionReport action : actions) {
                    // Only reports without a hash are filled in; a report that already has a hash
                    // keeps its version code and file size as given.
                    if (action.sha256 == null) {
                        action.sha256 = appInfoGen.getPackageSha256(action.packageName);

                        try {
                            PackageInfo pkgInfo = pm.getPackageInfo(
                                    action.packageName, 0);
                            action.versionCode = pkgInfo.versionCode;
                            action.fileSize = appInfoGen.getFileSize2(
                                    pkgInfo.applicationInfo.sourceDir);
                        } catch (PackageManager.NameNotFoundException e) {
                            // For an unknown package the hash lookup result is kept, version code
                            // and file size stay unchanged, and the loop moves on to the next
                            // report.
                            LogFacade.debug(TAG, "get app information failed.", e);
                        }
                    }
                }
            } finally {
                // Runs even if a lookup throws, so the generator opened above is always closed.
                appInfoGen.close2();
            }

            // Reports are stored even when some fields could not be filled; a negative result from
            // insertReports counts as failure.
            long rc = ActionReportStore.getInstance(context).insertReports(actions);

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "reportAction size = " + actions.size());
            }
            ret = (rc >= 0);
        }
        
        return ret;
    }
    
    /**
     * Called when the network state changes.
     */
    public void pickRandomTime() {
        if ((context != null) && buildTrigger()) {
            // Reports are sent right away only when updateReportTime says the time was just set
            // and a report is pending; otherwise they wait for the schedule.
            boolean justSet = updateReportTime();
            if (justSet && (settings != null) && settings.hasPendingReport(false)) {
                ActionReportSender.sendReports(context);
            }

            LogFacade.debug(TAG, "onNetworkChanged ");
        }
    }

}
