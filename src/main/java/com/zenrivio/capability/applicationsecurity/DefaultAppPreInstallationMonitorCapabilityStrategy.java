/*
 * Default strategy for the pre-installation monitor: it treats the collection as active when any
 * child monitor is active, and it forwards each listener, with its priority where given, to every
 * active child monitor.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;

import java.util.Collection;

public class DefaultAppPreInstallationMonitorCapabilityStrategy implements AppPreInstallationStrategy {

	public DefaultAppPreInstallationMonitorCapabilityStrategy() {
		super();
	}

	public DefaultAppPreInstallationMonitorCapabilityStrategy(Context context,
			AttributeSet attributeSet) {
		super();
	}

	@Override
	public boolean isActive(Collection<Capability> items) {
		// A null or empty collection counts as inactive rather than failing.
		if (items == null || items.size() == 0) {
			return false;
		}

		boolean active = false;
		for (Capability item : items) {
			if (item instanceof AppPreInstallationMonitor && item.isActive()) {
				active = true;
				break;
			}
		}

		return active;
	}

	@Override
	public boolean notifyListeners(Collection<Capability> items,
			AppPreInstallationMonitor.AppInstallListener callback) {
		// Returns false only for a null or empty collection; otherwise it returns true, even when
		// no child was active and none took the callback.
		if (items == null || items.size() == 0) {
			return false;
		}

		for (Capability item : items) {
			// Every active monitor gets the callback, so with two active children it is registered
			// twice, once in each.
			if (item instanceof AppPreInstallationMonitor && item.isActive()) {
				((AppPreInstallationMonitor) item).registerListener(callback);
			}
		}

		return true;
	}

	@Override
	public boolean notifyPrioritizedListeners(Collection<Capability> items,
			AppPreInstallationMonitor.AppInstallListener prioritizedListener, int priority) {
		if (items == null || items.size() == 0) {
			return false;
		}

		for (Capability item : items) {
			if (item instanceof AppPreInstallationMonitor && item.isActive()) {
				((AppPreInstallationMonitor) item).registerPrioritizedListener(prioritizedListener, priority);
			}
		}

		return true;
	}

}
