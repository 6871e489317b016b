package com.zenrivio.datacollect;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.BackgroundExecutor;

/**
 * Base class for all the collectors.
 */
public abstract class CollectorBase {

	protected Context context;
	protected SnapshotList<BundleListener> listeners;

	/**
	 * Creates the collector with the application context.
	 */
	public CollectorBase(Context context) {
		// A null context leaves the field null, so subclasses check it before using it. Only the
		// application context is kept, so no caller-supplied activity is held.
		if (context != null)
			this.context = context.getApplicationContext();
	}

	/**
	 * Method implemented by child classes to start the collector.
	 */
	protected abstract void onStart();

	/**
	 * Method implemented by child classes to stop the collector.
	 */
	protected abstract void onStop();

	/**
	 * Method implemented by child classes to determine whether the listeners
	 * should be notified.
	 */
	public abstract boolean shouldNotify(Bundle data);

	/**
	 * Add a listener to get updates.
	 * 
	 * @param listener
	 */
	public void addListener(BundleListener listener) {
		// The set is created on first add. Remove and notify treat a null set as having no
		// listeners.
		if (listeners == null) {
			listeners = new SnapshotList<BundleListener>();
		}

		// Duplicates are skipped, so each listener gets one delivery per update.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Remove the registered listener.
	 * 
	 * @param listener
	 */
	public void removeListener(BundleListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notify the registered listeners.
	 * 
	 * @param data
	 */
	protected void notifyListeners(final Bundle data) {
		if (listeners != null && listeners.size() > 0) {
			for (final BundleListener listener : listeners.getSnapshot()) {
				// shouldNotify runs again for every listener, so any side effects it has repeat
				// per listener.
				if (listener != null && shouldNotify(data)) {
					// Delivery runs on the background executor. Every listener receives the same
					// Bundle instance, so listeners must not modify it.
					BackgroundExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								listener.onDataCollected(data);
							} catch (Exception e) {

							}
						}
					});
				}
			}
		}
	}
}
