/*
 * Declares the capability through which callers hand install listeners to monitors, either plainly
 * or with an integer priority carried by PrioritizedListener.
 */
package com.zenrivio.capability.applicationsecurity;

import android.content.pm.ApplicationInfo;

import com.zenrivio.capability.Capability;

public interface AppPreInstallationMonitor extends Capability {

	public interface AppInstallListener {
		boolean allowInstall(String appPath, ApplicationInfo appInfo);
		void onInstalled(String appPath, ApplicationInfo appInfo);
	}

	class PrioritizedListener implements Comparable {
		public final AppInstallListener listener;
		public final int priority;

		public PrioritizedListener(AppInstallListener listener, int priority) {
			this.listener = listener;
			this.priority = priority;
		}

		/**
		 * Orders by ascending priority through plain subtraction: priority 3 against 5 gives -2,
		 * so the lower number sorts first.
		 */
		public int comparePriority(PrioritizedListener other) {
			return priority - other.priority;
		}
		@Override
		public int compareTo(Object other) {
			return comparePriority((PrioritizedListener) other);
		}
	}

	void registerListener(AppInstallListener callback);
	void registerPrioritizedListener(AppInstallListener prioritizedListener, int priority);
}
