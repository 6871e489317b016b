/*
 * Removes the selected threats one by one on a background thread through fragment.removeThreat,
 * reporting each outcome through publishProgress as a (threat, Boolean) pair. On the UI thread, a
 * failure shows a toast and is logged, and a success is logged; both need an attached activity.
 * The onPreExecute and onPostExecute inherited from BaseTask raise and lower the fragment's
 * loading count without clearing a pending refresh.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.widget.Toast;

import com.zenrivio.dsf.threat.quarantine.QuarantinedThreat;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.LogRecorder;

/**
 * Task to remove threats.
 */
class RemoveThreatsTask extends QuarantineListFragment.BaseTask<QuarantinedThreat[], Object, Boolean> {
    final QuarantineListFragment fragment;
    RemoveThreatsTask(QuarantineListFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    /**
     * The background task to remove threats.
     */
    protected Boolean removeInBackground(QuarantinedThreat[]... params) {
        // Only the first varargs element is used; it holds the array passed to execute in
        // removeSelected.
        QuarantinedThreat[] selected = params[0];
        for (QuarantinedThreat threat : selected) {
            boolean removed = fragment.removeThreat(threat);
            publishProgress(threat, removed);
        }
        // The task result is always true; per-item outcomes are reported only through progress
        // updates.
        return true;
    }

    @Override
    protected Boolean doInBackground(QuarantinedThreat[]... params) {
        return removeInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        Activity activity = fragment.getActivity();
        // values[0] is the threat and values[1] its Boolean outcome, in the order passed to
        // publishProgress.
        if (!(Boolean)values[1]) {
            if (activity != null) {
                String message = activity.getString(
                        ResourceIds.string.vsm_str_fail_to_remove_quarantined_threat,
                        ((QuarantinedThreat) values[0]).name);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                        .show();

                /* Log for Delete Failure */
                LogRecorder.logDeleteQuarantineFailed(activity, ((QuarantinedThreat) values[0]).name);
            }
        }
        else {
            // A success is logged only while an activity is attached.
            if (activity != null) {
                /* Log for Delete Success */
                LogRecorder.logDeleteQuarantineSuccess(activity, ((QuarantinedThreat) values[0]).name);
            }
        }
    }
}
