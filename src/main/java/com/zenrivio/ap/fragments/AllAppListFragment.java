/*
 * Shows every installed app in an expandable list that the user can filter by typed text and sort
 * through a spinner, with an alphabet scroll bar in A-Z mode. A list load sets a static loading
 * flag in onLoadStart and clears it in onLoadEnd; the tab host also reads this flag. While the
 * flag is set, the filter overlay, filter results, sort refreshes and spinner enabling are all
 * skipped. Text edits start an asynchronous adapter filter, and its start and end callbacks swap a
 * loading overlay in and out on the UI thread. Finished cloud scans, added or removed apps and
 * privacy status changes all lead to refreshOnUiThread, which reruns updateUI2.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;

import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanHelper;
import com.zenrivio.AppPrivacy.cloudscan.ScanResult2;
import com.zenrivio.AppPrivacy.service.AppPrivacyCallback;
import com.zenrivio.ap.data.DataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.util.List;

public final class AllAppListFragment extends ExpandableAppListFragment implements
        TextWatcher, DataFilter.FilterListener, AppListLoader.Listener, AppPrivacyManager.StatusListener {
    private EditText filterEdit;
    /**
     * Scan mode currently applied: 1 for A-Z, 2 for rating, 3 for category, 4 for spinner position
     * 3. Each selection is compared against it, so reselecting the current position does nothing.
     */
    private int sortMode;
    private Spinner sortSpinner;
    /**
     * Static, so one value is shared by every instance and can be read without an instance through
     * isLoading. It is true from onLoadStart until onLoadEnd.
     */
    private static boolean loading = false;
    private AlphaIndexerScrollBar indexerScrollBar;
    /**
     * Spinner labels in display order. The index is the spinner position, which
     * SortSelectedListener maps to a scan mode: 0 to 2, 1 to 1, 2 to 3.
     */
    private final int[] sortLabelIds = new int[] {
            ResourceIds.string.ap_sort_app_by_rating,
            ResourceIds.string.ap_sort_app_by_a_z,
            ResourceIds.string.ap_sort_app_by_category
    };

    /**
     * Sends a sort event carrying the chosen label, but only when the report sink says it is
     * available; otherwise nothing is sent.
     */
    private void reportSortChange(final Context context, final String label){
        ReportSink manager = new ReportManagerDelegate(context);
        if(manager.isAvailable3()){
            final Report report = ReportBuilder.createReport("event");
            report.putField("event", "privacy_data_exposure_sort");
            report.putField("feature", "Privacy");
            report.putField("screen", "Privacy - Data Exposure - All");
            report.putField("category", "Data Exposure");
            report.putField("action", "Sort");
            report.putField("label", label);
            manager.report2(report);
            LogFacade.debug("REPORT", "reportEventSortingReport");
        }
    }
    
    /**
     * When showing the scroll bar, rebinds it to the current list view and that view's adapter.
     * The adapter is cast to SectionIndexer, so it must implement that interface or a
     * ClassCastException is thrown.
     */
    private void setIndexerVisible(boolean visible){
        if(null != indexerScrollBar) {
            indexerScrollBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(visible){
                ExpandableListView listView = getExpandableListView();
                if(null != listView){
                    indexerScrollBar.setEnabled(true);
                    indexerScrollBar.bindListView(listView, (SectionIndexer)listView.getExpandableListAdapter());
                }
            }
        }
    }

    /**
     * Reloads adapter data and reapplies the spinner state, index bar and expanded groups after a
     * sort change. It does nothing while a list load is running, because onLoadEnd refreshes the
     * spinner, index bar and groups itself.
     */
    private void refreshAfterLoad(Activity activity){
        if(!isLoading()){
            if(null != adapter) {
                adapter.reload();
                setListener(adapter);
            }
            updateSortSpinner();
            updateIndexerVisibility();
            expandSelectedGroups();
        }
    }

    private static void setLoading(boolean load) {
        loading = load;
    }

    /**
     * Whether the list is currently loading; read by the tab host.
     */
    public static boolean isLoading() {
        return loading;
    }

    /**
     * Sorting is enabled only when no load is running and the adapter holds at least one item; a
     * null or empty adapter leaves the spinner disabled.
     */
    private void updateSortSpinner() {
        if (!isLoading() && adapter != null && !adapter.isEmpty()) {
            sortSpinner.setEnabled(true);
        } else {
            sortSpinner.setEnabled(false);
        }
    }
    
    private void updateIndexerVisibility(){
        // The alphabetical index is only shown for the A-Z sort mode
        if(1 == sortMode && adapter != null && !adapter.isEmpty()){
            setIndexerVisible(true);
        }else{
            setIndexerVisible(false);
        }

    }

    /**
     * restore the expanded groups and their expanded status
     */
    private void expandSelectedGroups() {
        // Re-expands each group whose expanded flag is set in the adapter and leaves other groups
        // as they are. The adapter must already be set.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            ExpandableAppListAdapter.Group group = adapter.getGroupItem(i);
            if (group != null && group.expanded) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Disables the list and the index bar and shows the overlay with the wait text while a filter
     * runs.
     */
    private void showLoadingState() {
        listView.setEnabled(false);
        indexerScrollBar.setEnabled(false);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingTip.setText(ResourceIds.string.ap_process_wait);
    }

    /**
     * Undoes showLoadingState and resets the tip text to the generic loading string, ready for the
     * next load.
     */
    private void hideLoadingState() {
        listView.setEnabled(true);
        indexerScrollBar.setEnabled(true);
        loadingContainer.setVisibility(View.GONE);
        loadingTip.setText(ResourceIds.string.ap_loading);
    }
    
    /**
     * Posts updateUI2 to the UI thread. Nothing is posted if the fragment is already detached, and
     * the runnable checks getActivity again because the fragment may detach before the runnable
     * runs.
     */
    private void refreshOnUiThread() {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        updateUI2();
                }
            });
    }

    private class SortSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The label stays empty when the selection does not change the mode and for position
            // 3, so no report is sent in those cases.
            String label = "";
            switch (position) {
                case 0:
                    // Example: picking position 0 while sortMode is 1 sets mode 2 in the manager,
                    // refreshes the list and reports "High-Low". Picking position 0 again then
                    // does nothing.
                    if (sortMode != 2) {
                        sortMode = 2;
                        AppPrivacyManager.getInstance(getActivity()).setScanMode(2);
                        refreshAfterLoad(getActivity());
                        label = "High-Low";
                    }
                    break;
                case 1:
                    if (sortMode != 1) {
                        sortMode = 1;
                        AppPrivacyManager.getInstance(getActivity()).setScanMode(1);
                        refreshAfterLoad(getActivity());
                        label = "A-Z";
                    }
                    break;
                case 2:
                    if (sortMode != 3) {
                        sortMode = 3;
                        AppPrivacyManager.getInstance(getActivity()).setScanMode(3);
                        refreshAfterLoad(getActivity());
                        label = "Category";
                    }
                    break;
                case 3:
                    if (sortMode != 4) {
                        sortMode = 4;
                        AppPrivacyManager.getInstance(getActivity()).setScanMode(4);
                        refreshAfterLoad(getActivity());
                    }
                    break;
                default:
                    break;
            }
            
            Activity activity = getActivity();
            if(null != activity && !TextUtils.isEmpty(label))
                reportSortChange(activity.getApplicationContext(), label);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Spinner adapter whose count comes from sortLabelIds and whose items are looked up from
     * string resources on each call, not from the array passed to the constructor. Every item id
     * is 0.
     */
    private class SortLabelAdapter extends ArrayAdapter {
        private Context context;

        public SortLabelAdapter(Context context, int resource, CharSequence[] sortLabels) {
            super(context, resource, sortLabels);
            this.context = context;
        }

        public CharSequence getSortLabel(int position) {
            return context.getText(sortLabelIds[position]);
        }

        @Override
        public int getCount() {
            return sortLabelIds.length;
        }

        @Override
        public Object getItem(int position) {
            return getSortLabel(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
    
    /**
     * Only a finished scan has an effect, and it refreshes the list; per-item and start events are
     * ignored.
     */
    private class CloudScanCallback implements CloudScanHelper.ScanCallback {

        @Override
        public void onScanFinished(int space, ScanResult2 result) {
            refreshOnUiThread();
        }

        @Override
        public void onItemScanned(PrivacyReputation rs, int index, int total) {
        }

        @Override
        public void onStart() {
        }
    }
    
    /**
     * Registered in onResume and unregistered in onPause under key 1, so scan results refresh the
     * list only while the fragment is resumed.
     */
    private CloudScanCallback scanCallback = new CloudScanCallback();
    
    @Override
    protected ExpandableAppListAdapter createAdapter(Activity activity) {
        // Seeds the new adapter with the current filter text, so filterEdit must already be
        // assigned, which onViewCreated does before calling super.
        AllAppListAdapter adapter = new AllAppListAdapter(activity);
        adapter.setFilterText(filterEdit.getText().toString());
        return adapter;
    }
    
    @Override
    public void onFilterStart () {
        LogFacade.debug("AllAppListFragment", "onPreExcecute");
        final Activity activity = getActivity();
        // The overlay is shown only when no list load is running. The runnable checks the activity
        // again in case the fragment detaches before it runs.
        if(null != activity  && !isLoading())
            activity.runOnUiThread(new Runnable () {
                @Override
                public void run() {
                    if (getActivity() != null)
                        showLoadingState();
                }

            });
    }
    
    @Override
    protected void setLayoutResource(Context context) {
        super.setLayoutResource(context);
        layoutResId = ResourceIds.layout.ap_all_app_list_fragment;
    }

    @Override
    public void onAppsAdded(List<String> pkgs) {
        LogFacade.debug("AllAppListFragment", "onAppPrivacyRemoved");
        refreshOnUiThread();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        LogFacade.debug("AllAppListFragment", "afterTextChanged");
        if (adapter != null) {
            adapter.setFilterListener(this);
            adapter.filter(editable.toString());
        }

    }

    @Override
    public void onFilterEnd() {
        LogFacade.debug("AllAppListFragment", "onPostExcecute");
        // Filter results are ignored while a list load is running.
        if(!isLoading() && null != adapter){
            // If more text arrived while the last filter ran, this filters again with the latest
            // text instead of showing stale results. The overlay stays up until a run ends with
            // nothing pending.
            if(adapter.hasPendingFilter()){
                adapter.filter(filterEdit.getText().toString());
            }else{
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Applies the filter result first, then rebinds and refreshes the
                            // dependent views, because updateIndexerVisibility and
                            // updateSortSpinner read whether the adapter is empty.
                            if (getActivity() != null) {
                                hideLoadingState();
                                adapter.applyFilterResult();
                                setListener(adapter);
                                updateIndexerVisibility();
                                updateSortSpinner();
                                expandSelectedGroups();
                            }
                        }
                    });
            }
        }
    }

    @Override
    public void onAppsRemoved(List<String> pkgs) {
        LogFacade.debug("AllAppListFragment", "onAppPrivacyKept");
        refreshOnUiThread();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onUpdateComplete() {
    }

    @Override
    public void onRiskyCountChanged(int flag) {
        FragmentActivity activity = getActivity();
        // Refreshes only when bit 0x20 of the flag is set and the manager is not busy; all other
        // status changes are ignored.
        if (activity != null && !AppPrivacyManager.getInstance(activity).isBusy()
                && (flag & 0x20) != 0) {
            LogFacade.debug("AllAppListFragment", "onAPStatusChanged : AppPrivacyChange");
            refreshOnUiThread();
        }
    }

    @Override
    protected void onLoadStart() {
        LogFacade.debug("AllAppListFragment", "onLoadStart ++++++++");
        // Set before super so the tab host and anything the base class triggers see the load as
        // running.
        setLoading(true);
        super.onLoadStart();
        indexerScrollBar.setEnabled(false);
        LogFacade.debug("AllAppListFragment", "onLoadStart --------");
    }

    @Override
    protected void onLoadEnd() {
        LogFacade.debug("AllAppListFragment", "onLoadEnd ++++++++");
        // Cleared before the updates below, because updateSortSpinner enables the spinner only
        // when no load is running.
        setLoading(false);
        super.onLoadEnd();
        expandSelectedGroups();
        updateSortSpinner();
        updateIndexerVisibility();
        // Registers this fragment for the adapter's load callbacks once the load has finished.
        adapter.setLoadListener(this);
        LogFacade.debug("AllAppListFragment", "onLoadEnd --------");
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onViewCreated.
        AppPrivacyManager.getInstance(getActivity()).unregisterStatusListener(this);
        if (null != adapter) {
            adapter.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogFacade.debug("AllAppListFragment", "onDetach()");
        if (null != adapter) {
           adapter.release();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppPrivacyCallback.getInstance(getActivity()).unregisterScanListener(1, scanCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrivacyCallback.getInstance(getActivity()).registerScanListener(1, scanCallback);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        filterEdit = (EditText) view.findViewById(ResourceIds.id.filter_app);
        filterEdit.addTextChangedListener(AllAppListFragment.this);
        indexerScrollBar = (AlphaIndexerScrollBar)view.findViewById(ResourceIds.id.indexerScrollBar);
        // The labels are read once here to build the spinner's base array, but SortLabelAdapter
        // still looks up the text from the ids when displaying.
        final CharSequence[] sortLabels = new CharSequence[sortLabelIds.length];
        for (int i = 0; i < sortLabelIds.length; i++) {
            sortLabels[i] = getString(sortLabelIds[i]);
        }
        sortSpinner = (Spinner) view.findViewById(ResourceIds.id.spinner_sort_app);
        final SortLabelAdapter adapter = new SortLabelAdapter(getActivity(),
                ResourceIds.layout.spinner_light_item, sortLabels);
        adapter.setDropDownViewResource(ResourceIds.layout.spinner_light_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setOnItemSelectedListener(new SortSelectedListener());
        // Stays disabled until a load finishes with items, at which point updateSortSpinner
        // enables it.
        sortSpinner.setEnabled(false);

        // Forces rating mode (2) on every view creation and reads it back. This makes sortMode
        // match spinner position 0, so the first selection callback for position 0 changes
        // nothing.
        AppPrivacyManager.getInstance(getActivity()).setScanMode(2);
        sortMode = AppPrivacyManager.getInstance(getActivity()).getScanMode();
        AppPrivacyManager.getInstance(getActivity()).registerStatusListener(this);
        super.onViewCreated(view, savedInstanceState);
    }
}
