/*
 * Shows quarantined threats in a checkable list with select-all, restore and remove buttons, and
 * keeps the list in step with the QuarantineStore. Each async task (load, restore, remove) goes
 * through BaseTask, which calls showLoading before it starts and onLoadFinished when it ends; the
 * progress view stays visible while loadingCount is above zero. A store change sets refreshPending
 * and reloads at once only when no task is running; otherwise the last task to finish starts the
 * reload. loadingCount and refreshPending are guarded by lock, since onChange posts to the UI
 * thread and so can be called from another thread. Button states follow the adapter through a
 * DataSetObserver.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.dsf.threat.quarantine.QuarantineStore;
import com.zenrivio.dsf.threat.quarantine.QuarantinedThreat;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.ChangeListener;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.storage.SettingsStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A fragment to show the quarantined threats.
 *
 */
public class QuarantineListFragment extends SubPaneFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ChangeListener {
    /**
     * The views are all looked up in onViewCreated and must exist before any task calls
     * showLoading or onLoadFinished.
     */
    private Button selectAllButton;
    private Button restoreButton;
    private Button removeButton;
    private TextView emptyText;
    private View progressView;
    private ListView listView;

    /**
     * Set to the application context in initializeAttrs; used to build scanners and look up the
     * scan manager for the restore rescan.
     */
    private Context appContext = null;
    /**
     * Number of tasks started but not yet finished; raised in showLoading, lowered in
     * onLoadFinished, read under lock.
     */
    private int loadingCount = 0;
    /**
     * Set by onChange when the store changed during a running task; cleared when a load starts
     * with showLoading(true).
     */
    private boolean refreshPending = false;
    private final Object lock = new Object();

    /**
     * Runs on the UI thread at the end of each task. For example, with a restore and a load both
     * running the count is 2; the first to finish brings it to 1 and does nothing, the second
     * brings it to 0 and starts any pending reload.
     */
    final void onLoadFinished() {
        synchronized (lock) {
            if (--loadingCount == 0) { //All loading tasks are finished
                if (refreshPending) { //If refresh request is pending, do it after other loading tasks finished
                    // execute runs onPreExecute at once on this thread, so the nested showLoading
                    // re-enters the held lock (Java monitors are reentrant), sets loadingCount
                    // back to 1 and clears refreshPending.
                    reloadThreats();
                }
                emptyText.setText(ResourceIds.string.vsm_str_quarantined_list_empty);
                progressView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * A base class to to async operation.
     *
     */
    abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            // Passing false keeps a pending refresh, so store changes made during a restore or
            // remove are reloaded once the task ends.
            showLoading(false);
        }
        @Override
        protected void onPostExecute(Result result) {
            onLoadFinished();
        }
    }

    /**
     * Builds a scan job over the given package names with a cloud scanner and an engine scanner
     * configured from settings, then hands it to the device scan manager. The settings default to
     * false for clean detection and true for silent detection when unset.
     */
    final void startRestoreScan(List<String> packageNames) {
        List<Scanner> scanners = new LinkedList<Scanner>();
        scanners.add(new CloudAppScanner(appContext));
        McsScanEngineScanner scanner = new McsScanEngineScanner(appContext);
        scanner.setAppPriority(SettingsStorage.getBoolean(appContext,
                "enable_mcs_clean_detection", false));
        scanner.setExtraFlags(SettingsStorage.getBoolean(appContext,
                "enable_mcs_silent_detection", true));
        scanners.add(scanner);

        List<ContentEnumerator> enums=new LinkedList<ContentEnumerator>();
        enums.add(new ApplicationEnumerator(appContext,
                packageNames));

        ScanJob job = new ScanJob("QuarantineRestoreScan",
                null, scanners, enums, false);
        SdkRegistry sdkRegistry = SdkRegistry.getInstance(appContext);
        DeviceScanManager deviceScanManager =
                (DeviceScanManager) sdkRegistry.getService("sdk:DeviceScanMgr");
        // If the scan manager service is not registered, the rescan is skipped without any
        // message.
        if (deviceScanManager != null) {
            deviceScanManager.startScan(job, null);
        }
    }

    final boolean restoreThreat(QuarantinedThreat threat) {
        // Called from RestoreThreatsTask's background thread; the store's boolean result is passed
        // back unchanged as the per-item outcome.
        return QuarantineStore.getInstance(getActivity()).restore(threat.id);
    }

    private final void reloadThreats() {
        // No task is started once the fragment is detached, so a change arriving after that is
        // ignored.
        if (!isDetached()) {
            new LoadThreatsTask(this).execute(true);
        }
    }

    /**
     * noClean is true only for LoadThreatsTask: a fresh load covers earlier store changes, so the
     * pending refresh is dropped.
     */
    final void showLoading(boolean noClean) {
        synchronized (lock) {
            ++loadingCount;
            if (noClean) {
                //Request for cleaning pending requests
                refreshPending = false;
            }
            // Blanking the empty view's text stops the "list empty" message from showing while a
            // load is still running.
            emptyText.setText(ResourceIds.string.empty);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remove the specific threat.
     *
     * @param threat The threat to be removed.
     */
    final boolean removeThreat(QuarantinedThreat threat) {
        // Runs on a background thread of RemoveThreatsTask. The threat is deleted through the
        // threat manager by passing a URI built from the APP content type string, "://" and the
        // threat id. The result is false when the service is missing or the action reports
        // failure.
        SdkRegistry sdkRegistry = SdkRegistry.getInstance(getActivity());
        ThreatManager2 threatManager = (ThreatManager2) sdkRegistry.getService("sdk:ThreatMgr");
        if (threatManager == null) {
            return false;
        }

        boolean removed = false;

        removed = threatManager.performAction(ActionType.Delete.getTypeString(),
                ContentType.APP.getTypeString() + "://" + threat.id, getActivity());
        if (!removed) {
            return false;
        }
        return true;
    }

    /**
     * A utility function to refresh the button states.
     */
    final void updateButtons() {
        // Example: with 3 items and 3 checked, restore and remove are enabled and the select-all
        // button reads "clear all"; with 0 checked, both action buttons are disabled; with an
        // empty list, select-all is disabled and reads "select all".
        int count = adapter.getCount();
        int selected = adapter.getCheckedCount();
        restoreButton.setEnabled(selected != 0);
        removeButton.setEnabled(selected != 0);
        selectAllButton.setEnabled(count != 0);
        selectAllButton.setText(count != 0 && count == selected ?
                ResourceIds.string.vsm_str_btn_clearall : ResourceIds.string.vsm_str_btn_selectall);
    }

    private final void restoreSelected() {
        final List<String> restoredIds = new ArrayList<String>();
        // getCheckedItems fills an array sized to the checked count. restoredIds starts empty and
        // is filled by the task as each restore succeeds.
        QuarantinedThreat[] selected = (QuarantinedThreat[]) adapter.getCheckedItems(
                new QuarantinedThreat[adapter.getCheckedCount()]);
        new RestoreThreatsTask(this, restoredIds).execute(selected);
    }

    private final void removeSelected() {
        QuarantinedThreat[] selected = (QuarantinedThreat[]) adapter.getCheckedItems(
                new QuarantinedThreat[adapter.getCheckedCount()]);
        new RemoveThreatsTask(this).execute(selected);
    }

    private final void selectAll() {
        adapter.checkAll();
    }

    private final void deselectAll() {
        adapter.uncheckAll();
    }

    /**
     * The quarantined threat list adapter.
     */
    static class ThreatListAdapter extends CheckableListAdapter {
        private final LayoutInflater inflater;

        public ThreatListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Rows are ordered by threat name through compare.
         */
        public int compareByName(QuarantinedThreat o1, QuarantinedThreat o2) {
            return o1.name.compareTo(o2.name);
        }

        @Override
        public Serializable getItemKey(Object obj) {
            return getThreatId((QuarantinedThreat) obj);
        }

        private static class ViewHolder {
            public ImageView icon;
            public TextView  title;
            public CheckBox checkBox;
        }

        public String getThreatId(QuarantinedThreat threat)
        {
            return threat.id;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByName((QuarantinedThreat) obj1, (QuarantinedThreat) obj2);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.layout.vsm_quarantined_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(ResourceIds.id.icon);
                holder.title = (TextView)convertView.findViewById(ResourceIds.id.title);
                holder.checkBox = (CheckBox)convertView.findViewById(ResourceIds.id.checkbox);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            Drawable bg = convertView.getBackground();
            int count = this.getCount();
            // The row background's drawable level depends on the row's position. With 3 rows the
            // levels are 1, 0, 2; with a single row it is 3.
            if (position == 0) {
                bg.setLevel((count > 1) ? 1 : 3);
            }
            else if (position < (count -1) ) {
                bg.setLevel(0);
            }
            else {
                bg.setLevel(2);
            }

            QuarantinedThreat item = (QuarantinedThreat) getItem(position);
            holder.icon.setImageDrawable(item.icon);
            holder.title.setText(item.name);

            // The checkbox only mirrors the adapter's checked state; clicks toggle the adapter
            // through onItemClick, and this rebinding shows the result.
            holder.checkBox.setChecked(this.isChecked(position));
            return convertView;
        }
    }

    /**
     * Package-visible so LoadThreatsTask can set its items; recreated in every onViewCreated.
     */
    ThreatListAdapter adapter;

    @Override
    protected void initializeAttrs(Context context) {
        super.initializeAttrs(context);
        layoutResId = ResourceIds.layout.vsm_quarantined;
        feature = context.getString(ResourceIds.string.feature_vsm);
        // The application context is kept so the restore rescan does not depend on the activity.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onChange() {
        final Activity activity = getActivity();
        // Changes arriving while the fragment has no activity are dropped; onStart reloads anyway.
        if (activity != null) {
            synchronized (lock) {
                refreshPending=true;
                // While tasks are running, nothing is posted; the last onLoadFinished sees
                // refreshPending and reloads.
                if (loadingCount == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                // Checked again on the UI thread because a task may have started
                                // between posting and running, for example a restore started by a
                                // click.
                                if (loadingCount==0 && refreshPending) {
                                    reloadThreats();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ResourceIds.id.btn_restore == id) {
            restoreSelected();
        }
        else if (ResourceIds.id.btn_uninstall == id) {
            removeSelected();
        }
        else if(ResourceIds.id.btn_selectall == id) {
            // Clears all when every row is checked, otherwise checks all, matching the label set
            // in updateButtons.
            if (adapter.getCheckedCount() == adapter.getCount()) {
                deselectAll();
            }
            else {
                selectAll();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggle(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's checked state goes into the bundle and comes back through restoreState in
        // onViewCreated.
        adapter.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The store listener is registered only between onStart and onStop.
        QuarantineStore.getInstance(getActivity()).addChangeListener(this);

        // A reload on every start picks up store changes made while the fragment was stopped.
        reloadThreats();
    }

    @Override
    public void onStop() {
        super.onStop();
        QuarantineStore.getInstance(getActivity()).removeChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        TextView title = (TextView) view.findViewById(ResourceIds.id.pageTitle);
        title.setText(ResourceIds.string.vsm_str_quarantined_list_title);

        TextView summary = (TextView) view.findViewById(ResourceIds.id.pageSummary);
        summary.setText(ResourceIds.string.vsm_str_quarantined_list_summary);

        progressView = view.findViewById(ResourceIds.id.progress_view);

        adapter = new ThreatListAdapter(getActivity());
        adapter.restoreState(bundle);
        // Any change to the adapter's data or checked state updates the button states through
        // updateButtons.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateButtons();
            }

            @Override
            public void onInvalidated() {
                updateButtons();
            }
        });

        listView = (ListView)view.findViewById(android.R.id.list);
        emptyText = (TextView)view.findViewById(android.R.id.empty);
        // emptyText is both the list's empty view and the text that showLoading and onLoadFinished
        // switch.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        selectAllButton = (Button) view.findViewById(ResourceIds.id.btn_selectall);
        selectAllButton.setOnClickListener(this);

        restoreButton = (Button) view.findViewById(ResourceIds.id.btn_restore);
        restoreButton.setOnClickListener(this);

        removeButton = (Button) view.findViewById(ResourceIds.id.btn_uninstall);
        removeButton.setOnClickListener(this);
    }
}
