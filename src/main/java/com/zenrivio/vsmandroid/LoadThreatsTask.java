/*
 * Loads the quarantined threat list from the QuarantineStore on a background thread and hands it
 * to the fragment's adapter. onPreExecute calls showLoading(true), which raises the fragment's
 * loading count and clears any pending refresh. onPostExecute fills the adapter and then calls
 * onLoadFinished to lower the count again.
 */
package com.zenrivio.vsmandroid;

import com.zenrivio.dsf.threat.quarantine.QuarantineStore;
import com.zenrivio.dsf.threat.quarantine.QuarantinedThreat;

import java.util.List;

/**
 * Task to load threats. Fire anytime the threat changed.
 */
class LoadThreatsTask extends QuarantineListFragment.BaseTask<Boolean, Object, List<QuarantinedThreat>> {
    final QuarantineListFragment fragment;
    LoadThreatsTask(QuarantineListFragment fragment) {
        // BaseTask is a non-static inner class, so this qualified super call binds the task to the
        // given fragment instance.
        fragment.super();
        this.fragment = fragment;
    }
    /**
     * The background task to read threats.
     */
    protected List<QuarantinedThreat> loadThreats(Boolean... params) {
        return QuarantineStore.getInstance(fragment.getActivity()).getThreats();
    }

    /**
     * The post process task after threat loaded.
     */
    protected void onThreatsLoaded(List<QuarantinedThreat> result) {
        fragment.adapter.setItems(result);
        // This replaces BaseTask's onPostExecute, so the loading count is lowered here instead.
        fragment.onLoadFinished();
    }

    @Override
    protected List<QuarantinedThreat> doInBackground(Boolean... params) {
        return loadThreats(params);
    }

    @Override
    protected void onPostExecute(List<QuarantinedThreat> result) {
        onThreatsLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        // Passing true drops any pending refresh request, because this load reads the latest store
        // contents anyway.
        fragment.showLoading(true);
    }
}
