/*
 * Combines per-URI monitor statuses into one current status and broadcasts its changes.
 * updateStatus stores a URI's status in a map. When that value changes, it recomputes the
 * highest-ranked status across all URIs and hands it to setCurrentStatus, which notifies
 * java.util.Observable observers on a BackgroundExecutor thread. When the combined status falls to
 * Safe from a higher non-Unknown status, and the URI that caused it is accepted by
 * ShareSessionUtils.isShareUri2, the URI is saved and StatusChangeListeners are called, also in
 * the background. One process-wide instance is reached through getInstance.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class StatusManager extends Observable {

    private final static Status UNKNOWN_STATUS = Status.Unknown;
    /**
     * {@link StatusMonitor#getStatus()}
     */
    public enum Status {
        /**
         * Declaration order is the ranking used by updateStatus: Idle (0) < Safe (1) < Unknown (2)
         * < Info (3) < Reminding (4) < Risk (5), so a later constant outranks an earlier one when
         * statuses are merged.
         */
        Idle, Safe, Unknown, Info, Reminding, Risk;
    }

    private final static Status SAFE_STATUS = Status.Safe;

    /**
     * Implementations are called on a BackgroundExecutor thread with the URI whose update brought
     * the combined status down to Safe.
     */
    public interface StatusChangeListener {
        /**
         * Invoked when status change to {@link #SAFE_STATUS}
         */
        public void onStatusChanged(String id);

    }

    /**
     * Update the status for the key uri with entry newStatus. If the status changed,
     * the current status is set to the highest status of all uris.
     *
     * @param uri URI of monitor status changed
     * @param newStatus Monitor status
     * @return the previous status for uri, or null if there was none.
     */
    public Status updateStatus(String uri, Status newStatus) {
        // ret stays null unless this URI's stored value actually changed, so a repeated identical
        // update neither recomputes nor touches the current status.
        Status ret = null;
        Status oldStatus = null;
        if (uri != null && newStatus != null) {
            if (LogFacade.isLoggable("StatusManager", 3)) {
                LogFacade.debug("StatusManager", "uri = " + uri + " newStatus = " + newStatus);
            }

                // maybeNotifySafe and setCurrentStatus take statusLock while this lock is held, so
                // code needing both locks should take statusMapLock first.
                synchronized (statusMapLock) {
                    /**
                     * Update the status for the key uri with entry newStatus and get the old value
                     */
                    oldStatus = statusByUri.put(uri, newStatus);
                    if (oldStatus == null || !oldStatus.equals(newStatus)) {
                        // set max status
                        Status maxStatus = null;
                        // The put above guarantees at least one entry, so maxStatus is set before
                        // the loop. Example: {a=Risk, b=Safe}, with a updated to Info, yields
                        // maxStatus Info.
                        Iterator<Map.Entry<String, Status>> it = statusByUri.entrySet().iterator();
                        if (it.hasNext()) {
                            maxStatus = it.next().getValue();
                        }
                        while (it.hasNext()) {
                            Status st = it.next().getValue();
                            if (st.ordinal() > maxStatus.ordinal()) {
                                maxStatus = st;
                            }
                        }
                        ret = maxStatus;
                    }
                    // maybeNotifySafe must run before setCurrentStatus because it compares against
                    // the previous combined status; once currentStatus became Safe, its equality
                    // check would return early and no listener would be told.
                    if (ret != null) {
                        maybeNotifySafe(ret, uri);
                        setCurrentStatus(ret);
                    }
                }
                if (LogFacade.isLoggable("StatusManager", 3)) {
                    LogFacade.debug("StatusManager", "maxStatus = " + ret);
                }
        }

        // Returns the URI's previous value, not the recomputed combined status.
        return oldStatus;
    }

    private void maybeNotifySafe(Status status, String uri) {
        if (status != null
                && status == SAFE_STATUS
                && ShareSessionUtils.isShareUri2(uri)) {
            synchronized (statusLock) {
                // Only a previous combined status of Info, Reminding or Risk lets the notification
                // through. Risk to Safe notifies, while Unknown, Idle or Safe to Safe does not,
                // since Unknown is excluded explicitly even though it ranks above Safe.
                if (currentStatus == null
                        || currentStatus == status
                        || UNKNOWN_STATUS.ordinal() == currentStatus.ordinal()
                        || currentStatus.ordinal() <= SAFE_STATUS.ordinal()) {
                    return;
                }
            }
            if (LogFacade.isLoggable("StatusManager", 3)) {
                LogFacade.debug("StatusManager", "notifyChangeToSafe because of monitor: " + uri);
            }
            // The storage write and the listener calls are queued on the executor instead of
            // running on the caller's thread.
            BackgroundExecutor.execute(new SafeChangeNotifier(appContext, uri));
        }
    }

    /**
     * Get the status of key uri in {@link #statusByUri}
     *
     * @param uri URI of monitor status changed
     * @return status by uri.
     */
    public Status getStatusForUri(String uri) {
        Status ret = null;
        synchronized (statusMapLock) {
            ret = statusByUri.get(uri);
        }
        return ret;
    }

    /**
     * Get current status {@link #currentStatus}
     *
     * @return the current status.
     */
    public Status getCurrentStatus() {
        synchronized (statusLock) {
            return currentStatus;
        }
    }

    /**
     * set current status when status card changed
     *
     * @param status Monitor status
     */
    public void setCurrentStatus(Status status) {
        // A null status is ignored, and setting the same status again returns before setChanged,
        // so observers only hear about real changes.
        if (null != status) {
            synchronized (statusLock) {
                if (currentStatus == status){
                    return;
                } else {
                    currentStatus = status;
                }
            }
            // setChanged marks the Observable dirty; the queued notifyObservers() call checks and
            // clears that flag and passes a null argument, so several changes made before it runs
            // can produce a single notification.
            setChanged();
            BackgroundExecutor.execute(observerNotifier);
        }
    }

    /**
     * Double-checked locking on the volatile field creates a single StatusManager; only the first
     * caller's Context is kept, reduced to its application context.
     */
    public static StatusManager getInstance(Context context) {
        if (null == instance) {
            synchronized (StatusManager.class) {
                if (null == instance) {
                    instance = new StatusManager(context);
                }
            }
        }
        return instance;
    }

    private StatusManager(Context context) {
        appContext = context.getApplicationContext();
        observerNotifier = new ObserversNotifier(appContext);
    }

    private Context appContext;
    private static volatile StatusManager instance = null;
    private Map<String, Status> statusByUri = new HashMap<String, Status>();
    private Object statusMapLock = new Object();
    private Status currentStatus = UNKNOWN_STATUS;
    private Object statusLock = new Object();

    private List<StatusChangeListener> listeners = new ArrayList<StatusChangeListener>();
    private ObserversNotifier observerNotifier;

    /**
     * Listeners are called on a copy taken under the list's lock, so a listener may change the
     * list without a ConcurrentModificationException and the lock is not held during callbacks.
     */
    private void notifyListeners(String id) {
        List<StatusChangeListener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<StatusChangeListener>(listeners);
        }
        int count = listenersCopy.size();
        for (int i = 0; i < count; i++) {
            StatusChangeListener listener = listenersCopy.get(i);
            listener.onStatusChanged(id);
        }
    }

    private static class SafeChangeNotifier implements Runnable {

        private SafeChangeNotifier(Context context, String uri) {
            this.uri = uri;
            this.context = context;
        }

        @Override
        public void run() {
            // The URI is persisted under last_safe_uri before any listener is called.
            AssistantStorage.putString(context, "last_safe_uri", uri);
            StatusManager.getInstance(context).notifyListeners(uri);

        }

        private String uri;
        private Context context;
    }

   /**
    * A single instance is built per StatusManager and submitted again for every change of the
    * current status.
    */
   private static class ObserversNotifier implements Runnable {

       private ObserversNotifier(Context context) {
            this.context = context;
       }

        @Override
        public void run() {
            StatusManager.getInstance(context).notifyObservers();
        }

       private Context context;
    }
}
