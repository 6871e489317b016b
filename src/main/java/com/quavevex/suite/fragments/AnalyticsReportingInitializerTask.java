/*
 * One-shot task fragment that records an app engagement and then reports the app in the
 * background. It finishes as soon as the report is queued.
 */
package com.quavevex.suite.fragments;

import android.support.v4.app.FragmentActivity;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.StateManager;

public class AnalyticsReportingInitializerTask extends TaskFragment {
    @Override
    public void execute() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // The engagement is recorded at once on the calling thread, before the report is
            // queued.
            StateManager.getInstance(activity).recordEngagement();

            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The activity is fetched again because the fragment may have detached by the
                    // time this runs; in that case no report is sent.
                    FragmentActivity activity = getActivity();
                    if(activity != null)
                        ReportBuilder.reportApp(activity);
                }
            });
        }
        // Called whether or not an activity was present, and without waiting for the background
        // report.
        finish2();
    }

}
