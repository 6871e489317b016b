/*
 * Floating details window that lists running app processes and lets the user close them one at a
 * time or all at once. initListAdapter loads up to MAX_PROCESS entries from ProcessKiller into the
 * processes list. The inner ProcessAdapter reads that list directly for its count, items and rows,
 * so the two must stay in step. Tapping a row's remove icon kills that app, sends a close-app
 * report and drops the row; tapping elsewhere on the row opens the system app details screen. The
 * kill-all button runs ProcessKiller.killAll on a background thread, then posts a toast and closes
 * the window on the UI thread.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.share.ShareSession;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.AppIconLoader;

import java.util.List;

public class MemoryDetailsWindow extends DetailsWindow {
    private static final String TAG = "MemoryDetailsWindow";
    protected LayoutInflater inflater;
    private final static int MAX_PROCESS = 1000;          //Fetch max 1000 running processes
    /**
     * Set by initListAdapter and shared with ProcessAdapter; onListChildClick removes rows from it
     * in place, so every later position shifts down by one after each removal.
     */
    private List<ProcessKiller.AppProcess> processes;
    
    /**
     * Set when a kill action starts and cleared by showView and hideView; within this class it is
     * only written, never read.
     */
    private boolean actionInProgress = false;    

    public MemoryDetailsWindow(Context context) {
        super(context);
    }

    public MemoryDetailsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoryDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
	private void openAppDetails(String packageName) {
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchActivity(getContext(), intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchActivity(getContext(), intent);
        }
    }

    /**
     * Sends a widget_memory_close_app event for packageName when a report sink is available. The
     * app label and version come from PackageManager; if the lookup throws, both stay empty
     * strings and the report is still sent.
     */
    private void reportCloseApp(String packageName) {
        if ((getContext() == null)&&(packageName == null)) return;
        Context cx = getContext().getApplicationContext();
        ReportSink rs = new ReportManagerDelegate(cx);
        if (!rs.isAvailable()) return;

        int memor_used_percent = ProcessKiller.getInstance(cx).getMemoryUsedPercent();
        // Integer division followed by multiplication rounds the percentage down to a multiple of
        // ten, e.g. 67 becomes 60 and 9 becomes 0.
        memor_used_percent /= 10;
        memor_used_percent *= 10;
        if (LogFacade.isLoggable(TAG, 3)) {
        	LogFacade.debug("REPORT", "memory percent: " + memor_used_percent);
        }
        String memory_used = String.valueOf(memor_used_percent);
        PackageManager pm = cx.getPackageManager();
        int flags = 0;
        String appname = "";
        String appversion = "";
        if (pm != null) {
        	try {
        		ApplicationInfo ai = pm.getApplicationInfo(packageName, flags);
        		appname = (String) pm.getApplicationLabel(ai);
        		PackageInfo pi = pm.getPackageInfo(packageName, flags);        	
        		appversion = pi.versionName;
        	} catch (Exception e) {
        		LogFacade.info(TAG, "reportEventCloseApp", e);
        	}
        }
        if (LogFacade.isLoggable(TAG, 3)) {
        	LogFacade.debug("REPORT", "app name: " + appname + ", app version: " + appversion
               + ", pkg name: " + packageName);
        }
        Report report = ReportBuilder.createReport("event");
        
        report.putField("event", "widget_memory_close_app");
        report.putField("category", "Memory");
        report.putField("action", "Close Memory Hogs");
        report.putField("feature", "Performance");
        report.putField("screen", "Widget - Low Memory");
        report.putField("trigger", "Widget");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("desired", "true");
        report.putField("&cd13", appname);
        report.putField("&cd14", appversion);
        report.putField("&cd15", packageName);
        report.putField("&cd18", memory_used);
        rs.report(report);
    }

    /**
     * Kills all processes through ProcessKiller and returns the amount that killAll reports. Any
     * exception yields 0, which onButtonClick then shows as the no-cleanup message.
     */
    private int getReclaimableMemory() {
        int reclaimable = 0;

        try {
            reclaimable = ProcessKiller.getInstance(getContext()).killAll();

        } catch (Exception e) {
        }

        return reclaimable;
    }

    @Override
    protected void initListAdapter() {
        Context context = getContext();
        if (context != null) {
            LogFacade.debug(TAG, "initListAdapter");
            // The adapter and the process list are set only when a context exists; without one,
            // neither is set.
            this.listAdapter = new ProcessAdapter(context);
            processes = ProcessKiller.getInstance(context).getRunningProcesses(MAX_PROCESS);
        }
    }

    @Override
    public void showView() {
        super.showView();
        // Only button 0 is used here, as kill all; buttons 1 and 2 are hidden.
        setButtonGone(1);
        setButtonGone(2);
        setButtonText(0, ResourceIds.string.assistant_memory_kill_all);
        setListTitleText(ResourceIds.string.assistant_close_app_tip);
        setListTitleVisible(View.VISIBLE);
        actionInProgress = false;

        ProcessKiller.getInstance(getContext()).refresh();
    }

    private void recordKillAllUsage() {
        ShareManager sm = ShareManager.getInstance(getContext());
        // Counts one kill-all use under the third share trigger key.
        sm.increaseTriggerCount(ShareSession.TRIGGER_KEYS[2], 1L);
    }

    @Override
    public void onButtonClick(int btnId) {
        // Only button 0 is handled. Killing runs on BackgroundExecutor, off the UI thread, and the
        // result is posted back through UIThreadHandler because the toast and close must run on
        // the UI thread.
        if (btnId == 0) {
            actionInProgress = true;
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final long reclaimed = getReclaimableMemory();
                    recordKillAllUsage();
                    UIThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = getContext();
                            String notification = context.getString(ResourceIds.string.assistant_no_memory_cleanup);
                            // Zero, which includes the failure case from getReclaimableMemory,
                            // keeps the no-cleanup message; any positive amount is passed as the
                            // format argument.
                            if (reclaimed > 0) {
                                notification = context.getString(ResourceIds.string.assistant_memory_cleanup, reclaimed);
                            }
                            // Duration 1 is Toast.LENGTH_LONG.
                            Toast.makeText(context, notification, 1).show();
                            close();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void hideView() {
        actionInProgress = false;
        ProcessKiller.getInstance(getContext()).refresh();
        super.hideView();
    }

    @Override
    public void onListChildClick(final AdapterView<?> listView, View child,
            int position, long id, MotionEvent event) {
        LogFacade.debug(TAG, "onListChildClick");
        actionInProgress = true;

        // The row's remove icon is looked up so the touch point can choose between killing the app
        // and showing its details.
        ImageView rmBtn = (ImageView) child.findViewById(ResourceIds.id.remove);

        //Remove Button
        if (isTouchInside(event, rmBtn)) {
            //Kill the process of the clicked item
            try {
                // From API 22, rows are killed and reported by packageName. Below API 22 they are
                // killed by the entry's process list and reported under the first package of its
                // first process.
                if (Build.VERSION.SDK_INT >= 22)  {
                    ProcessKiller.getInstance(getContext()).killPackage(processes.get(position).packageName);
                    reportCloseApp(processes.get(position).packageName);
                } else {
                    ProcessKiller.getInstance(getContext()).killProcesses(processes.get(position).processInfos);
                    reportCloseApp(processes.get(position).processInfos.get(0).pkgList[0]);
                }
            } catch (Exception e) {
                // A failed kill is only logged; the row is still removed below.
                LogFacade.verbose(TAG, "Kill process failed!", e);
            }
            //Remove the item from list
            processes.remove(position);
            // Notifying the adapter and requesting a relayout keep the window's size in step with
            // the shortened list.
            listAdapter.notifyDataSetChanged();
            onRelayoutRequested();

            // When the last row is removed, onListEmpty is called.
            if (processes.size() <= 0) {
                onListEmpty();
            }
            LogFacade.debug(TAG, "remove click");
        }
        //Application Detail Button
        else {
            try {
                // Details always use the first package of the first process, whatever the API
                // level.
                openAppDetails(processes.get(position).processInfos.get(0).pkgList[0]);
            } catch (Exception e) {
                LogFacade.error(TAG, "failed in show app details.");
            }
            LogFacade.debug(TAG, "detail click");
        }
        // The base handler runs after either branch.
        super.onListChildClick(listView, child, position, id, event);
    }

    		
    /**
     * Adapter backed directly by the outer processes list; it keeps no copy, so changes to that
     * list appear after notifyDataSetChanged.
     */
    class ProcessAdapter extends BaseAdapter {
        
        public ProcessAdapter(Context context) {
            // Sets the outer window's inflater field, which getView then uses.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return processes.size();
        }

        @Override
        public Object getItem(int position) {
            return processes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, so an id changes when an earlier row is removed.
            return position;
        }
        
        class ViewHolder {
            View detailView;
            TextView nameView;
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated and its views are cached in a holder stored in the tag; a
            // recycled row reads the cached holder instead of looking the views up again.
            if (convertView == null) {
            	convertView = inflater.inflate(ResourceIds.layout.assistant_app_list_item, null);                
                holder = new ViewHolder();
                holder.detailView = convertView.findViewById(ResourceIds.id.detail);
                holder.nameView = (TextView) convertView.findViewById(ResourceIds.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

           Drawable icon;
            // The icon source matches the kill path: packageName from API 22, otherwise the first
            // package of the first process. With no icon, a recycled row keeps whatever drawable
            // it already showed.
            if (Build.VERSION.SDK_INT >= 22)
                icon = AppIconLoader.loadIcon(getContext(), processes.get(position).packageName);
            else
                icon = AppIconLoader.loadIcon(getContext(), processes.get(position).processInfos.get(0).pkgList[0]);
            if (icon != null) {
                // The detail view doubles as the icon image, so this cast needs an ImageView under
                // that id in the row layout.
                ImageView iconView = (ImageView) holder.detailView;
                iconView.setImageDrawable(icon);
            }

            holder.nameView.setText(processes.get(position).label);
            LogFacade.debug(TAG, "app name: " + processes.get(position).label);
            return convertView;
        }
    }
}
