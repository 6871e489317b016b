/*
 * Coalesces change notifications and delivers them to registered ChangeListeners on the
 * BackgroundExecutor handler. scheduleDispatch posts the dispatch runnable only when none is
 * pending, so several calls before it runs lead to a single onChange per listener. The pending
 * flag is read and cleared under the runnable's own monitor, the same lock scheduleDispatch takes.
 */
package com.zenrivio.utils;

import android.os.Handler;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

public class AsyncChangeObservable<T extends ChangeListener> {
    private static final String TAG = "AsyncChangeObservable";

    private final SnapshotList<ChangeListener> observers;

    private final Handler handler;

    private boolean dispatchPending = false;

    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            boolean dispatch;

            // Here this is the anonymous runnable, which is the same object scheduleDispatch
            // locks, so the flag's test and reset cannot interleave with a new post.
            synchronized (this) {
                dispatch = dispatchPending;
                dispatchPending = false;
            }

            if (dispatch) {
                // Each listener is called in its own try block, so an exception from one listener
                // is logged and the remaining listeners still receive onChange.
                for (ChangeListener observer : observers.getSnapshot()) {
                    try {
                        observer.onChange();
                    } catch (Exception ex) {
                        LogFacade.info(TAG, "dispatchChange()", ex);
                    }
                }
            }
        }
    };

    public AsyncChangeObservable() {
        this.observers = new SnapshotList<>();
        this.handler = BackgroundExecutor.getHandler();
    }

    public AsyncChangeObservable(final int expectedObserverCount) {
        this.observers = new SnapshotList<>(expectedObserverCount);
        this.handler = BackgroundExecutor.getHandler();
    }

    public void registerObserver(T observer) {
        observers.add(observer);
    }

    public void unregisterObserver(T observer) {
        observers.remove(observer);
    }

    public void scheduleDispatch() {
        synchronized (dispatchRunnable) {
            if (!dispatchPending) {
                if (0 != observers.size()) {
                    // Handler.post returns false when it cannot queue the runnable, which leaves
                    // the flag clear so that a later call can try again.
                    dispatchPending = handler.post(dispatchRunnable);
                }
            }
        }
    }
}
