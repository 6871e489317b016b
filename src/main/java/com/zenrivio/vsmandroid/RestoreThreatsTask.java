/*
 * Restores the selected threats through fragment.restoreThreat on a background thread, publishing
 * a (threat, Boolean) pair for each one. On the UI thread, a failure shows a toast and is logged,
 * and a success adds the threat id to restoredIds, the list created in the fragment's
 * restoreSelected. When the task ends, onRestoreFinished calls BaseTask's onPostExecute to lower
 * the loading count. If any id was restored, it then passes a RestoreCompleteRunnable to the
 * background executor to rescan those packages.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.dsf.threat.quarantine.QuarantinedThreat;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.LogRecorder;

import java.util.List;

/**
 * Task to restore threats, restart scan after restore.
 */
class RestoreThreatsTask extends QuarantineListFragment.BaseTask<QuarantinedThreat[], Object, Boolean> {
    final QuarantineListFragment fragment;
    /**
     * Filled on the UI thread in onProgressUpdate before onPostExecute runs, so it holds every
     * restored id by the time the rescan reads it.
     */
    final List restoredIds;

    RestoreThreatsTask(QuarantineListFragment fragment, List restoredIds) {
        fragment.super();
        this.fragment = fragment;
        this.restoredIds = restoredIds;
    }

    /**
     * The background task to restore threats.
     */
    protected Boolean restoreInBackground(QuarantinedThreat[]... params) {
        // Only the first varargs element is used; it holds the array passed to execute in
        // restoreSelected.
        QuarantinedThreat[] selected = params[0];
        for (QuarantinedThreat threat : selected) {
            boolean restored = fragment.restoreThreat(threat);
            publishProgress(threat, restored);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        Activity activity = fragment.getActivity();
        if (!(Boolean)values[1]) {
            if (activity != null) {
                String message = activity.getString(
                        ResourceIds.string.vsm_str_fail_to_restore_quarantined_threat,
                        ((QuarantinedThreat) values[0]).name);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                        .show();
                /*  Log for Failed Restore */
                LogRecorder.logRestoreQuarantineFailed(activity, ((QuarantinedThreat) values[0]).name);
            }
        }
        else {
            // The id is later passed to the ApplicationEnumerator in startRestoreScan as a package
            // name.
            restoredIds.add(((QuarantinedThreat) values[0]).id);
            /*  Log for Restore Success */
            LogRecorder.logRestoreQuarantineSuccess(activity, ((QuarantinedThreat) values[0]).name);
        }
    }

    @Override
    protected Boolean doInBackground(QuarantinedThreat[]... params) {
        return restoreInBackground(params);
    }

    /**
     * The post process task after restore finished.
     */
    protected void onRestoreFinished(Boolean result) {
        // Calls BaseTask's onPostExecute, which calls onLoadFinished; without it the loading count
        // would stay above zero.
        super.onPostExecute(result);
        // Example: with 3 threats selected and 1 failing, restoredIds holds 2 ids and only those 2
        // are rescanned; with all failing, no scan starts.
        if (restoredIds.size() > 0) {
            BackgroundExecutor.execute(new RestoreCompleteRunnable(this));
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onRestoreFinished(result);
    }
}
