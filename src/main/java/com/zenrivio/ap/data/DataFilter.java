/*
 * Runs a subclass's doFilter on a new minimum-priority thread, calling each registered listener
 * before and after the filter. A request made while a filter is marked running starts nothing,
 * returns false and sets the pending flag, which callers read through hasPendingRequest; the next
 * accepted request clears it. Listener callbacks run on the worker thread while the listener list
 * is locked.
 */
package com.zenrivio.ap.data;

import android.util.Log;

import com.intel.android.logging.Analyzer;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;

/**
 * This is  data filter class.
 * 
 */
public abstract class DataFilter {
	public interface FilterListener {
		void onFilterStart();

		void onFilterEnd();
	}

	private boolean mIsFiltering = false;
	private boolean mHasPendingRequest = false;
	/**
	 * Guarded by its own monitor; null and duplicate listeners are ignored on add.
	 */
	private ArrayList<FilterListener> listeners = new ArrayList<FilterListener>();

	private void notifyStart() {
		synchronized (listeners) {
			int count = listeners.size();
			for (int idx = 0; idx < count; idx++) {
				FilterListener listener = listeners.get(idx);
				listener.onFilterStart();
			}
		}
	}

	private void notifyEnd() {
		synchronized (listeners) {
			int count = listeners.size();
			for (int idx = 0; idx < count; idx++) {
				FilterListener listener = listeners.get(idx);
				listener.onFilterEnd();
			}
		}
	}

	public void addListener(FilterListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(FilterListener listener) {
		synchronized (listeners) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}

	protected abstract void doFilter(String keyWords);

	public boolean hasPendingRequest() {
		return mHasPendingRequest;
	}

	/**
	 * Returns true only when a worker thread was started for these keywords.
	 */
	public boolean requestFilter(final String keyWords) {
		if (LogFacade.isLoggable("DataFilter", Log.DEBUG))
			LogFacade.debug("DataFilter",
					"requestFilter keyWords:" + keyWords + " " + mIsFiltering);
		if (!mIsFiltering) {
			if (mHasPendingRequest)
				mHasPendingRequest = false;

			if (LogFacade.isLoggable("DataFilter", Log.DEBUG))
				LogFacade.debug("DataFilter",
						"requestFilter mHasPendingRequest:" + mHasPendingRequest);

			Thread thread = new Thread() {

				@Override
				public void run() {
					long nStartTime = Analyzer
							.start("DataFilter.requestFilter()");

					// The running flag is set inside the worker thread, after start, and cleared
					// before listeners hear onFilterEnd.
					mIsFiltering = true;

					if (LogFacade.isLoggable("DataFilter", Log.DEBUG))
						LogFacade.debug("DataFilter",
								"requestFilter mIsFiltering:" + mIsFiltering);

					notifyStart();

					doFilter(keyWords);

					mIsFiltering = false;

					if (LogFacade.isLoggable("DataFilter", Log.DEBUG))
						LogFacade.debug("DataFilter",
								"requestFilter mIsFiltering:" + mIsFiltering);

					notifyEnd();

					Analyzer
							.stop("DataFilter.requestFilter()",
									nStartTime);
				}
			};

			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

			return true;
		}

		mHasPendingRequest = true;
		if (LogFacade.isLoggable("DataFilter", Log.DEBUG))
			LogFacade.debug("DataFilter",
					"requestFilter mHasPendingRequest:" + mHasPendingRequest);

		return false;
	}
}
