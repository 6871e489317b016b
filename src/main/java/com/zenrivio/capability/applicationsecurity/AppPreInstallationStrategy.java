/*
 * Strategy contract for spreading a listener over a monitor's children; each call gets the child
 * collection and returns a boolean outcome.
 */
package com.zenrivio.capability.applicationsecurity;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityStrategy;

import java.util.Collection;

public interface AppPreInstallationStrategy extends CapabilityStrategy {
	boolean notifyListeners(Collection<Capability> items, AppPreInstallationMonitor.AppInstallListener callback);
	boolean notifyPrioritizedListeners(Collection<Capability> items, AppPreInstallationMonitor.AppInstallListener prioritizedListener, int priority);
}
