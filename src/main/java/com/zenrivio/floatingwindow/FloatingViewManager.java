/*
 * Picks which assistant view name should be shown from a priority-ordered list of status monitors,
 * and publishes changes to observers. Each MonitorItem links a status key and a set of statuses to
 * a view name; while registered, its status callbacks post a recomputation to the UI thread.
 * decideViewName returns the view of the highest-priority active item, or the default name when
 * none is active. updateViewName notifies observers only when the name actually changes. Methods
 * expect the UI thread and log, but carry on, when called from elsewhere.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class FloatingViewManager extends Observable {

    public static String VIEW_NAME_DEFAULT = "default";
    /**
     * Starts empty, so the first decision, even the default name, counts as a change and notifies
     * observers.
     */
    private String mViewName = "";

    /**
     * The monitoring flag makes start and stop idempotent for each item.
     */
    public class MonitorItem implements StatusMonitor.StatusObserver, Comparable {
        String statusKey;
        String viewName;
        List<StatusManager.Status> statuses = new ArrayList<StatusManager.Status>();
        int monitorId;
        int priority;

        private boolean monitoring = false;

        private void startMonitoring() {
            if (!monitoring) {
                monitoring = true;
                StatusMonitorManager.getInstance(mContext)
                        .registerStatusObserver(monitorId, this);
            }
        }

        private void stopMonitoring() {
            if (monitoring) {
                monitoring = false;
                StatusMonitorManager.getInstance(mContext)
                        .unRegisterStatusObserver(monitorId, this);
            }
        }

        private StatusManager.Status currentStatus() {
            return StatusManager.getInstance(mContext).getStatusForUri(
                    statusKey);
        }

        /**
         * Returns o.priority minus this priority, so higher priorities sort first. With priorities
         * 5 and 1, comparing the 1 item to the 5 item gives 4, which places it after. A null
         * argument ranks this item first.
         */
        public int comparePriority(MonitorItem o) {
            if (o == null) {
                return -1;
            } else {
                return o.priority - priority;
            }
        }

        /**
         * Active when the current status for statusKey is one of the configured statuses; any
         * exception counts as inactive.
         */
        public boolean isActive() {
            boolean ret = false;

            try {
                ret = statuses.contains(currentStatus());
            } catch (Exception e) {

            }

            return ret;
        }

        @Override
        public int compareTo(Object arg0) {
            return comparePriority((MonitorItem) arg0);
        }

        /**
         * The status value is ignored; the whole decision is recomputed on the UI thread.
         */
        @Override
        public void onStatusChanged(int status) {
            UIThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateViewName();
                }
            });
        }
    }

    private Context mContext;

    /**
     * Kept sorted by addMonitor, so the first active item wins in decideViewName.
     */
    public List<MonitorItem> mMonitorItems = new ArrayList<MonitorItem>();

    public FloatingViewManager(Context context) {
        checkUIThread();
        mContext = context.getApplicationContext();
    }

    /**
     * Only logs a message carrying an exception when called off the main thread; execution
     * continues.
     */
    private void checkUIThread() {
        if (Thread.currentThread().getId() != Looper.getMainLooper()
                .getThread().getId()) {
            LogFacade
                    .info("DetailsWindowManager",
                            "widget window manager",
                            new RuntimeException(
                                    "this function must be called from UI thread!"));
        }
    }

    /**
     * Copies the statuses into the new item. The item does not monitor anything until startMonitor
     * runs after it is added.
     */
    public void addMonitor(int id, String statusKey, String viewName,
            int priority, List<StatusManager.Status> statuses) {
        checkUIThread();
        MonitorItem monitor = new MonitorItem();
        monitor.monitorId = id;
        monitor.statusKey = statusKey;
        monitor.priority = priority;
        monitor.viewName = viewName;
        monitor.statuses.addAll(statuses);
        mMonitorItems.add(monitor);
        Collections.sort(mMonitorItems);

    }

    /**
     * Removes every item with this id, not just the first.
     */
    public void removeMonitor(int monitorId) {
        checkUIThread();
        for (Iterator<MonitorItem> iter = mMonitorItems.iterator(); iter
                .hasNext();) {
            if (iter.next().monitorId == monitorId) {
                iter.remove();
            }
        }
    }

    public String getViewName() {
        checkUIThread();
        return mViewName;
    }

    public void startMonitor() {
        checkUIThread();
        for (MonitorItem item : mMonitorItems) {
            item.startMonitoring();
        }
    }

    public void stopMonitor() {
        checkUIThread();
        for (MonitorItem item : mMonitorItems) {
            item.stopMonitoring();
        }
    }

    public void updateViewName() {
        checkUIThread();
        updateViewName(decideViewName());
    }

    /**
     * Stops at the first active item in descending priority order.
     */
    private String decideViewName() {
        checkUIThread();
        String viewName = VIEW_NAME_DEFAULT;
        for (MonitorItem item : mMonitorItems) {
            if (item.isActive()) {
                viewName = item.viewName;
                break;
            }
        }
        return viewName;
    }

    public void updateViewName(String viewName) {
        checkUIThread();
        if (!TextUtils.equals(viewName, mViewName)) {
            mViewName = viewName;
            setChanged();
            notifyObservers();
        }
    }

    private static final String TAG = "DetailsWindowManager";
    private static FloatingViewManager mInstance;

    /**
     * Lazily creates a DetailsWindowManagerImpl as the single shared instance, using the first
     * caller's context.
     */
    public static FloatingViewManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DetailsWindowManagerImpl(context);
        }
        return mInstance;
    }

}
