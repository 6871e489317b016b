/*
 * Lists one row per supported device, each grouping the apps that have an access status for that
 * device, with the app count and how many are blocked. onResume posts refreshView to the UI thread
 * and registers as a manager listener; onPause unregisters it. refreshView calls reloadGroups to
 * rebuild groupApps from the manager, then rebinds the adapter, which reads groupApps by row
 * position. Listener callbacks schedule a refresh only for devices in deviceIds. The reset menu
 * runs ResetTask: the static resetting flag switches the view to the loading state, revertAll runs
 * off the UI thread, and the supported devices are then queried again and passed to the manager's
 * listeners.
 */
package com.zenrivio.devicecontrol.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.devicecontrol.DeviceControlSettings;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.res.R;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.ListView;
import com.zenrivio.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceControlMainFragment extends SubPaneFragment implements AdapterView.OnItemClickListener, DeviceControlManager.DeviceControlListener {

	/**
	 * Static id of the feature-info dialog, used both by the title click and by the first-resume
	 * check.
	 */
	private static int dialogId = 1;
	private int resetMenuId = 1;
	private int resetMenuOrder = 1000;
	/**
	 * Static, so it is shared by every instance: it blocks a second reset while one runs and makes
	 * refreshView show the loading view.
	 */
	private static boolean resetting = false;

	private Context appContext = null;
	/**
	 * Supported device ids from the last load, used by the listener callbacks to filter changes;
	 * null until reloadGroups or onAccessChanged fills it.
	 */
	private List<Integer> deviceIds = null;
	/**
	 * Keyed by device id, each value maps an app to its status code. A SparseArray keeps its keys
	 * in ascending order, so list position n is the n-th smallest device id.
	 */
	private SparseArray<Map<String, Integer>> groupApps = new SparseArray<Map<String, Integer>>();

	private View loadingView = null;
	private ListView groupList = null;

	private FrameLayout pageTitleView = null;

	@Override
	protected void onInitializeAttributes(Context context) {
		LogFacade.debug("DeviceControlMainFragment", "onInitializeAttributes");

		super.onInitializeAttributes(context);
		layoutResId = R.layout.dc_main;
		appContext = context.getApplicationContext();
	}

	@Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
    	// Enabling the options menu is what makes onCreateOptionsMenu add the reset item.
    	setHasOptionsMenu(true);
        super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// These views are cached here because refreshView toggles them later.
		groupList = (ListView) view.findViewById(R.id.group_list);
		groupList.setOnItemClickListener(this);
		loadingView = view.findViewById(R.id.loading_container);

		pageTitleView = (FrameLayout) view.findViewById(R.id.pageTitle);
		if (pageTitleView != null)
			pageTitleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();

					if (id == R.id.pageTitle) {
						showDialog(DeviceControlMainFragment.dialogId);
					}
				}
			});

		return view;
	}
	
	/**
	 * A count below 2 (0 or 1 apps) picks the singular string; for example, 3 apps picks
	 * apps_access_device. Both strings are formatted with the device's name.
	 */
	private String getAccessSummary(Context context, int group) {
		int count = getGroupSize(group);
		int deviceId = groupApps.keyAt(group);
		
		if (count < 2) {
			return context.getString(R.string.app_access_device, DeviceControlSettings.getInstance(appContext).getDeviceName(deviceId));
		} else {
			return context.getString(R.string.apps_access_device, DeviceControlSettings.getInstance(appContext).getDeviceName(deviceId));
		}
	}

	private int getGroupIcon(int group) {
        int deviceId = groupApps.keyAt(group);
        return DeviceControlSettings.getInstance(appContext).getDeviceIcon(deviceId);
	}

	/**
	 * A group whose map is null counts as 0 apps.
	 */
	private int getGroupSize(int group) {
	    int appCount = 0;
	    Map<String, Integer> apps = groupApps.valueAt(group);
	    if (apps != null) {
		    appCount = apps.size();
	    }
	    return appCount;
	}
	
	/**
	 * Rows are built straight from groupApps by index. getItem returns null and the item id is the
	 * position, so clicks resolve their group by position.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convert = null;
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return convert;
			}

			DeviceControlMainFragment.GroupItemViewHolder holder = null;

			// A new row is inflated once and its views are stored in a tag holder; recycled rows
			// reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				convert = View.inflate(activity, R.layout.dc_group_list_item, null);
				holder = new GroupItemViewHolder();
				holder.icon = (ImageView) convert.findViewById(R.id.icon);
				holder.count = (TextView) convert.findViewById(R.id.count);
				holder.title = (TextView) convert.findViewById(R.id.title);
				holder.summary = (TextView) convert.findViewById(R.id.summary);
				convert.setTag(holder);
			} else {
				convert = convertView;
				holder = (GroupItemViewHolder) convertView.getTag();
			}

			holder.icon.setImageResource(getGroupIcon(position));
			holder.count.setText(Integer.toString(getGroupSize(position)));
			holder.title.setText(getAccessSummary(activity, position));
			holder.summary.setText(getBlockedSummary(position));

			return convert;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return groupApps.size();
		}
	};

	final class GroupItemViewHolder {
		ImageView icon;
		TextView count;
		TextView title;
		TextView summary;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the reset item with id 1 and order 1000; onOptionsItemSelected matches on that id.
		menu.add(0, resetMenuId, resetMenuOrder, R.string.dc_reset);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		final Activity activity = getActivity();

		if (activity != null && item.getItemId() == resetMenuId) {
			if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
				LogFacade.debug("DeviceControlMainFragment", "menu reset clicked.");
			}

			// A click during a running reset does nothing but is still reported as handled.
			if (!resetting) {
				new ResetTask().execute((Void) null, (Void) null, (Void) null);
			}
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	private class ResetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the AsyncTask worker thread through doInBackground; the varargs are not read.
		 */
		protected Void resetInBackground(Void... params) {
			if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
				LogFacade.debug("DeviceControlMainFragment", "AsyncResetTask doInBackground.");
			}

			DeviceControlManager.getInstance(appContext).revertAll();
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
				LogFacade.debug("DeviceControlMainFragment", "AsyncResetTask onPreExecute.");
			}
			// Set before refreshView so the refresh shows the loading view instead of the list.
			resetting = true;
			refreshView();
		}

		protected void onResetFinished(Void result) {
            if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
                LogFacade.debug("DeviceControlMainFragment", "AsyncResetTask onPostExecute.");
            }
            
			// The list is not rebuilt directly here. The supported devices are fetched again on a
			// background thread and handed to the manager's notifyListeners, and the redraw is
			// left to the listener callbacks below.
			resetting = false;
	        BackgroundExecutor.submit(new Runnable() {
	            @Override
	            public void run() {
					deviceIds = DeviceControlManager.getInstance(appContext).getSupportedDevices();
					DeviceControlManager.getInstance(appContext).notifyListeners(deviceIds);
	            }
	        });
		}

		@Override
		protected Void doInBackground(Void... params) {
			return resetInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onResetFinished(result);
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {

		// Navigate to device group list page
		Map<String, Integer> apps = groupApps.valueAt(position);
		// Only groups with at least one app open the device group page. A device id of 0 is left
		// out of the arguments, while appCount is always passed.
		if (apps != null && apps.size() > 0) {
			int deviceId = groupApps.keyAt(position);
	
			Bundle args = new Bundle();
			if (deviceId != 0) { 
				args.putInt("deviceId", deviceId);
			}
			
			args.putInt("appCount", apps.size());

			startFragment4("com.zenrivio.devicecontrol.fragments.DeviceGroupMainFragment", R.id.subPane, null, "DcStack", args);
		}
	}
	
	/**
	 * Returns true only when a transaction was committed. It returns false when the fragment name
	 * is null, the activity is gone, or any exception occurs; a failed cast of the activity to
	 * FragmentHost is caught the same way. Exceptions are logged at verbose level when debug
	 * logging is on.
	 */
	protected boolean startFragment4(final String fragment, int containerId, String paramName, final String paramValue, final Bundle params) {
		if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
			LogFacade.debug("DeviceControlMainFragment", "startFragment : " + fragment + " :" + containerId + " :" + paramName);
		}

		if (fragment != null) {
			try {
				FragmentActivity activity = getActivity();

				if (activity != null) {
					// Create a new Fragment to be placed in the activity layout
					FragmentTransactionEx fragmentMgr = ((FragmentHost) activity).beginFragmentTransaction();
					addFragment(fragmentMgr, fragment, containerId, paramName, params, paramValue);
					fragmentMgr.commit();
				} else {
					return false;
				}

				return true;
			} catch (Exception e2) {
				if (LogFacade.isLoggable("DeviceControlMainFragment", Log.DEBUG) == true) {
					LogFacade.verbose("DeviceControlMainFragment", "startFragment(" + fragment + ")", e2);
				}
			}
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		final FragmentActivity activity = getActivity();

		if (activity != null) {
			// Pairs with the registration in onResume, so callbacks stop while the fragment is
			// paused.
			DeviceControlManager.getInstance(activity).unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity activity = getActivity();

		if (activity != null) {
			scheduleRefresh();
			DeviceControlManager.getInstance(activity).registerListener(this);

			// The feature dialog appears on the first qualifying resume and is then marked as
			// shown, so it is not repeated.
			if (DeviceControlSettings.getInstance(activity).shouldShowFeatureDialog() == true) {
				showDialog(DeviceControlMainFragment.dialogId);
				DeviceControlSettings.getInstance(activity).setFeatureDialogShown(true);
			}
		}
	}

	/**
	 * Posting makes refreshView run on the UI thread, since it touches views whatever thread the
	 * caller is on.
	 */
	private void scheduleRefresh() {
		UIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

	@Override
	public void onAccessChanged(List<Integer> deviceIds) {

		LogFacade.debug("DeviceControlMainFragment", "onAppsAccessDeviceChanged");

		// A null or empty change list is ignored. deviceIds is loaded lazily, and at most one
		// refresh is scheduled: for changed ids [3, 7] and supported [7], the loop refreshes once
		// and returns.
		if (deviceIds != null && deviceIds.size() > 0) {
		    if (this.deviceIds == null) {
		        this.deviceIds = DeviceControlManager.getInstance(appContext).getSupportedDevices();	
		    }
			
			for (int did : deviceIds) {
				if (this.deviceIds.contains(did)) {
					scheduleRefresh();
					return;
				}
			}
		}
	}

    @Override
    public void onValueChanged(int deviceId, String key) {
        LogFacade.debug("DeviceControlMainFragment", "onDeviceAccessDenied");

        // The key is not used; any change to a listed device triggers a refresh.
        if (this.deviceIds.contains(deviceId)) {
            scheduleRefresh();
        }
    }

	private void refreshView() {
		Activity activity = getActivity();
		if (activity != null && isAdded()) {
			if (resetting) {
				groupList.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.GONE);
				groupList.setVisibility(View.VISIBLE);
				try {
					// The adapter is detached while groupApps is cleared and refilled, so the list
					// does not read half-rebuilt data, and is then reattached.
					groupList.setAdapter(null);
                    reloadGroups();
					groupList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * Rebuilds everything from the manager. A null device list becomes an empty list, so later
     * contains checks in the callbacks have a list to search.
     */
    private void reloadGroups() {
        groupApps.clear();

        deviceIds = DeviceControlManager.getInstance(appContext).getSupportedDevices();
        if (deviceIds != null) {
            for (int deviceId : deviceIds) {
                Map<String, Integer> apps = DeviceControlManager.getInstance(appContext).getAccessStatusOfDevice(deviceId);
                groupApps.put(deviceId, apps);
            }
        } else {
            deviceIds = new LinkedList<Integer>();
        }

    }
    
	/**
	 * If the whole device is blocked, every app counts as blocked; otherwise only entries with
	 * status 2 count. For example, {a:2, b:1, c:2} gives 2 and the plural string, while 0 or 1
	 * gives app_blocked. A null map gives 0.
	 */
	private String getBlockedSummary(int group) {
		int deviceId = groupApps.keyAt(group);
		Map<String, Integer> apps = groupApps.valueAt(group);
		
		int blocked = 0;
		
		if (apps != null) {
		    boolean totalBlocked = DeviceControlManager.getInstance(appContext).isDeviceBlocked(deviceId);;
		    
		    if (totalBlocked) {
		        blocked = apps.size();
		    } else {
				for (Map.Entry<String, Integer> entry : apps.entrySet()) {
					blocked = entry.getValue() == 2 ? blocked + 1 : blocked;
				}
		    }
		}

		if (blocked > 1) {
			return appContext.getString(R.string.apps_blocked, blocked);
		} else {
			return appContext.getString(R.string.app_blocked, blocked);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Activity activity = getActivity();

        if (activity != null) {
            if (id == dialogId) {
                final AppAlertDialog.Builder dialogBuilder = new AppAlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dc_fc_title))
            	    .setMessage(activity.getString(R.string.dc_fc_content))
                    .setCancelable(false)
                    .setButton(R.string.dc_btn_i_know, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                 dialog = dialogBuilder.create();
             }
        }

        return dialog;
    }
}
