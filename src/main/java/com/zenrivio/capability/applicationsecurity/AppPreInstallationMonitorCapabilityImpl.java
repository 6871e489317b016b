/*
 * Composite pre-installation monitor built by an inflater: addChild collects child monitors and
 * may swap in a strategy, and the two register calls and isActive hand that child list to the
 * current strategy, which decides which children receive each listener. The strategy starts as the
 * default one, so registration works even when no strategy child is inflated. Children must be
 * added before a listener is registered, because only monitors already in the list at call time
 * are reached.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

public class AppPreInstallationMonitorCapabilityImpl implements Inflater.Callback<Object>, AppPreInstallationMonitor {
	private static final String TAG = "AppPreInstallationMonitorCapabilityImpl";

	/**
	 * Holds only children that are AppPreInstallationMonitor instances, in the order addChild
	 * received them.
	 */
	private final List<Capability> listeners = new LinkedList<Capability>();
	private AppPreInstallationStrategy strategy = new DefaultAppPreInstallationMonitorCapabilityStrategy();

	public AppPreInstallationMonitorCapabilityImpl(Context context) {
		super();
	}

	public AppPreInstallationMonitorCapabilityImpl(Context context,
			AttributeSet attributeSet) {
		super();
	}

	@Override
	public void onInflateFinished() {

	}

	@Override
	public void registerListener(AppInstallListener callback) {
		if (strategy != null) {
			strategy.notifyListeners(listeners, callback);
		}
	}

	@Override
	public void registerPrioritizedListener(
			AppInstallListener prioritizedListener, int priority) {
		if (strategy != null) {
			strategy.notifyPrioritizedListeners(listeners, prioritizedListener,
					priority);
		}
	}

	@Override
	public void addChild(Object item) {
		if (item instanceof AppPreInstallationMonitor) {
			listeners.add((Capability) item);
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else if (item instanceof AppPreInstallationStrategy) {
			// A later strategy child replaces an earlier one, so the last one added wins.
			strategy = (AppPreInstallationStrategy) item;
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else {
			if (LogFacade.isLoggable(TAG, Log.WARN)) {
				LogFacade.warn(TAG, "addItem() doens't support " + item.getClass().getName());
			}
		}
	}

	@Override
	public boolean isActive() {
		return strategy.isActive(listeners);
	}

	@Override
	public String getName() {
		return "mfe:AppPreInstallationMonitorCapability";
	}

}
