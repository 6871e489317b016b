/*
 * Shows app data in an expandable list whose adapter is rebuilt on a background thread and
 * attached once ready, and opens a details view for a tapped app. onResume calls updateUI, whose
 * job queues onLoadStart on the UI thread through resetChoiceMode, builds a new adapter in
 * onFilterStart while carrying over the old adapter's saved state, then finishUpdate queues
 * onLoadEnd to attach it and report the count. The isUpdating and hasPendingUpdate flags collapse
 * requests made mid-update into one rerun. Child-row clicks are flattened to a position and
 * handled like plain list clicks, which also send an analytics event.
 */
package com.zenrivio.ap.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.ExpandableListFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply only the adapter through createAdapter; loading, display and click handling
 * are done here.
 */
public abstract class ExpandableAppListFragment extends ExpandableListFragment implements AppCountProvider {

    /**
     * Replaced with a new instance on every update; it is attached to the list only in onLoadEnd,
     * so between onLoadStart and onLoadEnd the list has no adapter.
     */
    protected ExpandableAppListAdapter adapter;

    protected TextView loadingTip;

    protected View emptyPanel;

    protected View loadingContainer;

    protected ExpandableListView listView;

    /**
     * Told the adapter's item count after each completed load; when null, no one is told.
     */
    protected AppCountProvider.Listener listener;

    /**
     * True from the start of the background job until finishUpdate's task runs on the UI thread.
     */
    private boolean isUpdating =false;
	
    /**
     * Set when updateUI is called while an update runs and cleared when the next job starts, so
     * any number of such calls during one update lead to a single rerun.
     */
    private boolean hasPendingUpdate = false;
	
    /**
     * Runs on the background thread and does nothing once the fragment has no activity. The old
     * adapter's state must be read before the field is overwritten by createAdapter; on the first
     * run adapter is null, so no state is passed on.
     */
    private synchronized void onFilterStart() {
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            // Carry the state of the old adapter over to the newly created one
            Set<String> appsNotVisibleList = null;
            if (this.adapter != null) {
                appsNotVisibleList = new HashSet<String>();
                this.adapter.saveState(appsNotVisibleList);
            }

            LogFacade.debug("ExpandableAppListFragment", "updateAdapter()  createAppAdapter");
            this.adapter = this.createAdapter(activity);
            LogFacade.debug("ExpandableAppListFragment", "updateAdapter()  adapter.init ++");
            this.adapter.init();
            LogFacade.debug("ExpandableAppListFragment", "updateAdapter()  adapter.init --");
            
            // An empty saved set is skipped, so restoreState is called only when there is
            // something to restore.
            if (appsNotVisibleList != null && appsNotVisibleList.size() > 0) {
            	this.adapter.restoreState(appsNotVisibleList);
            }
        }
    }
    
    /**
     * Sends a details-selected event only when the report sink is available. The version comes
     * from the package manager; if the package is not installed, the NameNotFoundException is
     * logged and no event is sent.
     */
    private void reportEventDetailsSelected(final Activity activity, final AppData appData) {
        if ((activity != null) && (appData != null)) {
            ReportSink rm = new ReportManagerDelegate(activity.getApplicationContext());            
            if (rm.isAvailable()) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(appData.pkgName, 0);
                    final String version = pi.versionName;

                    Report report = ReportBuilder.createReport("event");                    
                    report.put("event", "privacy_data_exposure_details");
                    report.put("feature", "Privacy");
                    report.put("category", "Data Exposure");
                    report.put("action", "Details Selected");
                    report.put("screen", "Privacy - Data Exposure - All");

                    // Maps appRating to a label: 1 Good, 2 Low, 3 Medium, 4 High, 0 Not Rated. Any
                    // other value, say 7, leaves label null, so the report gets no label entry.
                    String label = null;
                    if (appData.appRating == 1) {
                        label = "Good";
                    } else if (appData.appRating == 4) {
                        label = "High";
                    } else if (appData.appRating == 3) {
                        label = "Medium";
                    } else if (appData.appRating == 2) {
                        label = "Low";
                    } else if (appData.appRating == 0) {
                        label = "Not Rated";
                    }
                    if (label != null) {
                        report.put("label", label);
                    }
                    
                    report.put("interactive", "true");
                    report.put("userInitiated", "true");
                    // isNotable becomes Yes or No; name, version and package follow as further
                    // custom entries.
                    if (appData.isNotable) {
                        report.put("&cd11", "Yes");
                    } else {
                        report.put("&cd11", "No");
                    }
                    report.put("&cd13", appData.appName);
                    report.put("&cd14", version);
                    report.put("&cd15", appData.pkgName);

                    rm.report(report);
                    LogFacade.debug("REPORT", "reprotEventDetailsSelected");
                } catch (PackageManager.NameNotFoundException e) {
                    LogFacade.verbose("ExpandableAppListFragment", "reprotEventDetailsSelected()", e);
                }
            }
        }
    }

    /**
     * Called on the background thread from onFilterStart; the returned adapter is initialised
     * there before it is shown.
     */
    protected abstract ExpandableAppListAdapter createAdapter(Activity activity);

    /**
     * Rows without data or with an empty package name are ignored. If the activity's layout
     * contains the sub-pane, the details fragment is added there with a back-stack entry;
     * otherwise a details activity is started with the data as an extra. The event is reported in
     * both cases, and reportEventDetailsSelected returns early when the activity is null.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        final AppData appData = (AppData) this.adapter.getItem(position);
        if ((appData != null) && (!TextUtils.isEmpty(appData.pkgName))) {
            final Activity activity = this.getActivity();

            if (activity != null) {
                if (activity.findViewById(ResourceIds.id.subPane) != null) {
                    final int container = ResourceIds.id.subPane;
                    final String tag = "com.zenrivio.ap.fragments.AppDetailsFragment";
                    final Bundle args = new Bundle();
                    args.putSerializable("App_Data", appData);
                    this.startFragment(activity, tag, container, null, "md_entry_ap_app_details", args);
                } else {
                    final Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.ap.appdetails");
                    intent.putExtra("App_Data", appData);
                    this.startActivity(intent);
                }
            }
            reportEventDetailsSelected(activity, appData);
        }
    }

    @Override
    public void setListener(final AppCountProvider.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only if the transaction was committed. A null class name gives false, and any
     * exception, including an activity that is not a FragmentHost, is logged and also gives false.
     */
    public boolean startFragment(final Activity activity, final String className, final int contentId, final String viewTag, final String backStackName, final Bundle args) {
        if (LogFacade.isLoggable("ExpandableAppListFragment", Log.DEBUG)) {
            LogFacade.debug("ExpandableAppListFragment", "startFragment : " + className + " :" + contentId + " :" + viewTag);
        }
        if (className != null) {
            try {
                final FragmentTransactionEx ft = ((FragmentHost) activity).beginFragmentTransaction();
                super.addFragment(ft, className, contentId, viewTag, args, backStackName);
                ft.commit();
                return true;
            } catch (Exception e) {
                if (LogFacade.isLoggable("ExpandableAppListFragment", Log.DEBUG)) {
                    LogFacade.verbose("ExpandableAppListFragment", "startFragment(" + className + ")",
                            e);
                }
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread and relies on the views bound in onViewCreated. Detaching the adapter
     * keeps the list empty and disabled while a new adapter is built.
     */
    protected void onLoadStart() {
        LogFacade.debug("ModalAppListFragment", "onLoadStart ++++++++");
        this.loadingContainer.setVisibility(View.VISIBLE);
        this.listView.setEnabled(false);
        this.setListAdapter((ExpandableListAdapter) null);
        LogFacade.debug("ModalAppListFragment", "onLoadStart --------");
    }
    
    /**
     * Called from the background job and posted because it touches views. Its task is queued
     * before finishUpdate's, so onLoadStart runs before onLoadEnd; it is skipped if the fragment
     * has lost its activity by then.
     */
    protected void resetChoiceMode() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
						onLoadStart();
					}
				}
			});
		}
	}
    
    /**
     * Starts a refresh; called from onResume and again from finishUpdate when a request was left
     * waiting. Nothing happens without an activity.
     */
    protected void updateUI() {
		LogFacade.debug("ExpandableAppListFragment", "updateUI()");
		final Activity activity = getActivity();
		if (activity != null) {
			// A request arriving during an update is remembered and run once the update ends
			if (isUpdating) {
				LogFacade.debug("ExpandableAppListFragment",
						"mIsUpdating is true, just return now");
				hasPendingUpdate = true;
				return;
			}
			// The job runs three steps in order: loading UI queued, adapter rebuilt, completion
			// queued behind it.
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					isUpdating = true;
					hasPendingUpdate = false;
					resetChoiceMode();
					onFilterStart();
					finishUpdate();
				}
			}, 1);
		}
	}

    /**
     * Clears isUpdating on the UI thread, then either starts the waiting rerun, leaving the
     * loading panel up, or shows the result. Example: if updateUI is called twice during one
     * rebuild, hasPendingUpdate is true, updateUI starts one more job and onLoadEnd waits for that
     * job's finish.
     */
    protected void finishUpdate() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						isUpdating = false;
						if (hasPendingUpdate) {
							LogFacade
									.debug(
											"ExpandableAppListFragment",
											"exist unhandled updating request, updateUI() now");
							updateUI();
						} else {
							LogFacade
									.debug("ExpandableAppListFragment",
											"no unhandled updating request, loadEnd now");
							onLoadEnd();
						}
					}
				}
			});
		}
    }
    
    /**
     * Fades out and hides the loading panel, attaches the new adapter, re-enables the list and
     * reports the count. invalidateOptionsMenu exists only from API 11, hence the version check
     * and the lint suppression.
     */
    @SuppressLint("NewApi")
	protected void onLoadEnd() {
        LogFacade.debug("ModalAppListFragment", "onLoadEnd ++++++++");
        final Activity activity = this.getActivity();
        if (activity != null) {
            this.loadingContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            this.loadingContainer.setVisibility(View.GONE);
            this.setListAdapter(this.adapter);            
            this.listView.setEnabled(true);           
            notifyItemCount();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                activity.invalidateOptionsMenu();
            }
            LogFacade.debug("ModalAppListFragment", "onLoadEnd --------");
        }
    }
    
    /**
     * Called from onLoadEnd, when the adapter has already been built.
     */
    protected void notifyItemCount() {
        if (this.listener != null) {
            this.listener.onCountChanged(this.adapter.getCount());
        }
    }

    /**
     * Converts group and child indexes to the adapter's flat position so onListItemClick can look
     * the item up; returning true marks the click as handled.
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
            final int childPosition, final long id) {

        this.onListItemClick(parent, v, this.adapter.getFlatPosition(groupPosition, childPosition), id);
        return true;
    }

    /**
     * Each resume rebuilds the adapter from scratch.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogFacade.debug("ExpandableAppListFragment", "onResume");
        updateUI();
    }

    /**
     * Binds the views onLoadStart and onLoadEnd use, so it must run before any update. The empty
     * panel becomes the list's empty view, and this fragment handles child clicks itself.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.listView = (ExpandableListView) view.findViewById(android.R.id.list);
        this.loadingContainer = view.findViewById(ResourceIds.id.loading_container);
        this.emptyPanel = view.findViewById(ResourceIds.id.list_empty_panel);
        this.listView.setEmptyView(this.emptyPanel);
        this.loadingTip = (TextView) view.findViewById(ResourceIds.id.loading_tip);
        this.listView.setOnChildClickListener(this);

        super.onViewCreated(view, savedInstanceState);
    }
}
