/*
 * Keeps a process-wide list of locale observers and, when onBroadcast receives an intent, notifies
 * them on a background thread. Observers register through addObserver and removeObserver;
 * notifyObservers walks getSnapshot() rather than the live list, and an exception from one
 * observer is logged without stopping the rest.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;

public final class LocaleChangedManager {

    private static volatile LocaleChangedManager instance = null;

    private final SnapshotList<LocaleChangeObserver> observers = new SnapshotList<LocaleChangeObserver>();

    private LocaleChangedManager(final Context context) {
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; the context is
     * accepted but unused, so later callers' contexts have no effect.
     */
    public static LocaleChangedManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (LocaleChangedManager.class) {
                if (instance == null) {
                    instance = new LocaleChangedManager(context);
                }
            }
        }

        return instance;
    }

    private final void notifyObservers() {
        final Iterable<LocaleChangeObserver> obserivers = observers.getSnapshot();
        for (final LocaleChangeObserver observer : obserivers) {
            try {
                observer.onLocaleChanged();
            } catch (Exception ex) {
                LogFacade.info("LocaleChangedManager", "notifyObservers()", ex);
            }
        }
    }

    /* package */final void onBroadcast(final Intent intent) {
        // No background task is queued when nobody is registered; the intent's contents are not
        // read.
        if (observers.size() > 0) {
            BackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    notifyObservers();
                }
            });
        }
    }

    public void addObserver(final LocaleChangeObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(final LocaleChangeObserver observer) {
        observers.remove(observer);
    }
}
