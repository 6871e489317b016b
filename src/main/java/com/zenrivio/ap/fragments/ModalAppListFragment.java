/*
 * Shows app data in a flat list whose adapter is rebuilt on a background thread and attached once
 * ready, and opens details for a tapped app. updateUI's job queues onLoadStart on the UI thread
 * through resetChoiceMode, builds a new adapter in updateAdapter while passing the old adapter's
 * saved set of strings to it, then finishUpdate queues onLoadEnd, which attaches the adapter and
 * reports its count to the listener. isUpdating and hasPendingUpdate collapse calls made during a
 * rebuild into one rerun. Row clicks open a details fragment or activity and send an analytics
 * event.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses provide only the adapter, through createAdapter.
 */
public abstract class ModalAppListFragment extends ListFragmentEx implements AppCountProvider {

    /**
     * A new instance replaces this on each update; the list shows it only after onLoadEnd.
     */
    protected AppListAdapter adapter;

    protected TextView loadingTip;

    protected View emptyPanel;

    protected View loadingContainer;

    protected ListView listView;

    /**
     * Receives the item count after each load; null means nobody is told.
     */
    protected AppCountProvider.Listener listener;

    /**
     * True while the background job and its queued finish are pending.
     */
    private boolean isUpdating =false;
	
    /**
     * Records that updateUI was called during an update; the next job clears it, so repeated calls
     * yield one rerun.
     */
    private boolean hasPendingUpdate = false;
	
    /**
     * Sends nothing unless the sink is available and the package is installed; a missing package
     * is only logged. The screen entry names the alerts list.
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
		            report.put("screen", "Privacy - Data Exposure - Alerts");
		
		            // appRating 1 gives Good, 2 Low, 3 Medium, 4 High and 0 Not Rated; a value
		            // such as 5 sets no label entry at all.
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
					LogFacade.verbose("ModalAppListFragment", "reprotEventDetailsSelected()", e);
				}
	    	}
    	}
    }
    
    /**
     * Runs on the background thread. The old adapter's state is saved before createAdapter
     * replaces the field; with no old adapter, nothing is carried over.
     */
    private synchronized void updateAdapter() {
		final FragmentActivity activity = this.getActivity();
		if (activity != null) {
			// Carry the state of the old adapter over to the newly created one
			Set<String> appsNotVisibleList = null;
			if (this.adapter != null) {
				appsNotVisibleList = new HashSet<String>();
				this.adapter.saveState(appsNotVisibleList);
			}

			LogFacade.debug("ModalAppListFragment",
					"updateAdapter()  createAppAdapter");
			this.adapter = this.createAdapter(activity);
			LogFacade.debug("ModalAppListFragment",
					"updateAdapter()  adapter.init ++");
			this.adapter.init();
			LogFacade.debug("ModalAppListFragment",
					"updateAdapter()  adapter.init --");

			// restoreState is skipped for an empty saved set.
			if (appsNotVisibleList != null && appsNotVisibleList.size() > 0) {
				this.adapter.restoreState(appsNotVisibleList);
			}
		}
	}
    
    /**
     * Invoked on the background thread by updateAdapter; init is called on the result there.
     */
    protected abstract AppListAdapter createAdapter(Activity activity);

    /**
     * Runs on the UI thread and needs the views from onViewCreated. Detaching the adapter leaves
     * the list empty and disabled during the rebuild.
     */
    protected void onLoadStart() {
        LogFacade.debug("ModalAppListFragment", "onLoadStart ++++++++");
        this.loadingContainer.setVisibility(View.VISIBLE);
        this.listView.setEnabled(false);
        setListAdapter((ListAdapter)null);
        LogFacade.debug("ModalAppListFragment", "onLoadStart --------");
    }

    /**
     * Ignores rows with no data or an empty package name. A layout with the sub-pane gets the
     * details fragment added there; otherwise a details activity is started. The event is reported
     * either way.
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
     * True only after a commit. A null class name, or any exception such as an activity that is
     * not a FragmentHost, gives false.
     */
    public boolean startFragment(final Activity activity, final String className, final int contentId, final String viewTag, final String backStackName, final Bundle args) {
        if (LogFacade.isLoggable("ModalAppListFragment", Log.DEBUG)) {
            LogFacade.debug("ModalAppListFragment", "startFragment : " + className + " :" + contentId + " :" + viewTag);
        }
        if (className != null) {
            try {
                final FragmentTransactionEx ft = ((FragmentHost) activity).beginFragmentTransaction();
                super.addFragment(ft, className, contentId, viewTag, args, backStackName);
                ft.commit();
                return true;
            } catch (Exception e) {
                if (LogFacade.isLoggable("ModalAppListFragment", Log.DEBUG)) {
                    LogFacade.verbose("ModalAppListFragment", "startFragment(" + className + ")", e);
                }
            }
        }
        return false;
    }

    /**
     * Hides the loading panel with a fade, attaches the adapter, re-enables the list and notifies
     * the count. The menu is invalidated only on API 11 and later, where the call exists.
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
     * Posts the view changes to the UI thread ahead of finishUpdate's task, so loading starts
     * before it ends; skipped if the activity is gone.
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
     * On the UI thread, clears isUpdating and then either reruns updateUI for a waiting request or
     * calls onLoadEnd. With two requests during one rebuild, only one rerun happens, and the list
     * stays hidden until it finishes.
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
											"ModalAppListFragment",
											"exist unhandled updating request, updateUI() now");
							updateUI();
						} else {
							LogFacade
									.debug("ModalAppListFragment",
											"no unhandled updating request, loadEnd now");
							onLoadEnd();
						}
					}
				}
			});
		}
    }

    /**
     * Reads the adapter built by the last update.
     */
    protected void notifyItemCount() {
        if (this.listener != null) {
            this.listener.onCountChanged(this.adapter.getCount());
        }
    }

    /**
     * Every resume triggers a full rebuild.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogFacade.debug("ModalAppListFragment", "onResume");
        updateUI();
    }

    /**
     * Binds the views the loading methods rely on; the empty panel is shown by the list when it
     * has no items.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.loadingContainer = view.findViewById(ResourceIds.id.loading_container);
        this.emptyPanel = view.findViewById(ResourceIds.id.list_empty_panel);
        this.listView.setEmptyView(this.emptyPanel);
        this.loadingTip = (TextView) view.findViewById(ResourceIds.id.loading_tip);

        super.onViewCreated(view, savedInstanceState);
    }
    
	/**
	 * Called from onResume and from finishUpdate; without an activity nothing happens, and during
	 * an update the call is only recorded.
	 */
	protected void updateUI() {
		LogFacade.debug("ModalAppListFragment", "updateUI()");
		final Activity activity = getActivity();
		if (activity != null) {
			// A request arriving during an update is remembered and run once the update ends
			if (isUpdating) {
				LogFacade.debug("ModalAppListFragment",
						"mIsUpdating is true, just return now");
				hasPendingUpdate = true;
				return;
			}
			// The job queues the loading UI, rebuilds the adapter, then queues completion, in that
			// order.
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					isUpdating = true;
					hasPendingUpdate = false;
					resetChoiceMode();
					updateAdapter();
					finishUpdate();
				}
			}, 1);
		}
	}
}
