/*
 * Collects ActionReports for apps the user chose to delete and submits them once every delete
 * result has come in. addDeletedApp queues one report per package, and handleNewResult counts one
 * result per call. When the count reaches the number of queued reports, handleNewResult drops
 * packages that are still installed and passes the rest to AppPrivacyManager. reportList doubles
 * as the lock for both the list and deleteResultCount. saveState and restoreState carry both
 * through a Bundle so the pending batch survives recreation.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.scan.ActionReport;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.ScanCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeletedAppReporter {

    private static final String TAG = "DelActionReporter";

    /**
     * Keys shared by saveState and restoreState; both must match for the state to be restored.
     */
    private static final String BUNDLE_DELETED_APP_LIST = "ap_delete_app_list";

    private static final String BUNDLE_DELETED_APP_RESULT_COUNT = "ap_delete_app_result_count";

    /**
     * Also used as the monitor for every synchronized block, so all access to the list and the
     * counter goes through this one lock.
     */
    private ArrayList<ActionReport> reportList = new ArrayList<ActionReport>();

    /**
     * Delete results received since the last submission. It is compared against reportList.size()
     * and reset to 0 after each processed batch.
     */
    private int deleteResultCount = 0;

    @SuppressWarnings("unused")
    private List<Object> pendingItems = new ArrayList<Object>();

    /**
     * Set cached items into deleted app reporter
     * 
     * @param reports Cached reports
     */
    private void restoreReports(ArrayList<ActionReport> reports, int resultCount) {
        // Restoring only happens with a non-empty list and a non-negative count; otherwise the
        // current state is kept. When it does run, it replaces the list contents instead of
        // appending.
        if (reports != null && reports.size() > 0 && resultCount >= 0) {
            synchronized (reportList) {
                reportList.clear();
                deleteResultCount = resultCount;
                for (ActionReport report : reports) {
                    reportList.add(report);
                }
            }
        }
    }

    public void handleNewResult(final Context context) {
        LogFacade.debug(TAG, "Enter  handleNewResult ");

        // With no queued reports the result is not counted and no background task starts.
        if (null != context && !reportList.isEmpty()) {
            // The check runs in the background because isAppInstalled makes one PackageManager
            // query per queued report.
            BackgroundExecutor.execute(new Runnable() {
               @Override
                public void run() {
                    synchronized (reportList) {
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "mDelResultCount before change = " + deleteResultCount);
                        }
                        // One increment per result. With 3 reports queued, the third call raises
                        // the count to 3, reaches reportList.size(), and starts the filtering
                        // below.
                        deleteResultCount++;
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "mDelResultCount after change = " + deleteResultCount);
                        }

                        // All delete results received: drop packages that still exist, save the rest
                        if (deleteResultCount >= reportList.size()) {
                            final PackageManager pm = context.getPackageManager();
                            if (null != pm) {
                                // An explicit Iterator is used so entries can be removed during
                                // traversal without a ConcurrentModificationException.
                                for (Iterator<ActionReport> it = reportList.iterator(); it.hasNext();) {
                                    ActionReport report = it.next();
                                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                        LogFacade.debug(TAG, "current package : " + report.pkgName);
                                    }
                                    // A package that is still installed was not removed, so its
                                    // report is discarded rather than submitted.
                                    if (AppUiUtils.isAppInstalled(pm, report.pkgName)) {
                                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                            LogFacade.debug(TAG, "remove the package still exist : " + report.pkgName);
                                        }
                                        it.remove();
                                    }
                                }

                                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                    LogFacade.debug(TAG, "save delete package list, size = " + reportList.size());
                                }

                                // Clearing after submission keeps the same reports from being sent
                                // again on a later batch.
                                if (reportList.size() > 0) {
                                    final AppPrivacyManager mgr = AppPrivacyManager.getInstance(context);
                                    mgr.submitActionReports(reportList);
                                    reportList.clear();
                                }
                                // The counter is reset even when every package was still installed
                                // and nothing was submitted. If getPackageManager returned null,
                                // neither the count nor the list is reset.
                                deleteResultCount = 0;
                            }
                        }
                    }
                }
            });
        }
    }

    public void addDeletedApp(Context context, String pkgName) {
        if (null != context && !TextUtils.isEmpty(pkgName)) {
            synchronized (reportList) {
                // If the reputation query returns null, the method returns and the package is not
                // queued at all, so it will never be counted against a delete result.
                ScanCriteria criteria = CloudScanSwitch.getInstance(context).getReputationManager().queryReputation(pkgName, 0xf);
                if (null == criteria) {
                    return;
                }
                final ActionReport report = new ActionReport();
                report.pkgName = pkgName;
                report.scanType = 2;
                // Rating, category and version are copied from the reputation data into the
                // report.
                report.rating = criteria.reputation.rating;
                report.category = criteria.reputation.category;
                report.version = criteria.reputation.version;
                report.actionType = 1;
                reportList.add(report);
            }
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "addDelApp : " + pkgName + " , mReportList size = " + reportList.size());
            }
        }
    }

    public void saveState(Bundle inState) {
        if (null != inState) {
            synchronized (reportList) {
                // The copy is built under the lock, so later adds or removes on reportList do not
                // change the list placed in the Bundle.
                ArrayList<ActionReport> outList = new ArrayList<ActionReport>();
                for (ActionReport report : reportList) {
                    outList.add(report);
                }
                inState.putParcelableArrayList(BUNDLE_DELETED_APP_LIST, outList);
                inState.putInt(BUNDLE_DELETED_APP_RESULT_COUNT, deleteResultCount);
            }
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // A Bundle without these keys yields a null list and a count of 0, which
            // restoreReports ignores.
            ArrayList<ActionReport> delAppList = savedInstanceState.getParcelableArrayList(BUNDLE_DELETED_APP_LIST);
            int delResultCount = savedInstanceState.getInt(BUNDLE_DELETED_APP_RESULT_COUNT, 0);
            restoreReports(delAppList, delResultCount);
        }
    }
}
