/*
 * Coordinates app privacy scanning and the risky-app count, and relays scan and result events to
 * UI listeners. On first creation, getInstance registers this object and two inner listeners with
 * AppPrivacyCallback, which then calls back for scan start and finish, scanned items, config and
 * result changes, and package changes. Most events go through notifyStatusListeners with a bit
 * flag. Any flag with bit 2 first recounts risky apps from the stored reports. That recount
 * updates the cached riskyAppCount, and count changes post or clear the notification through
 * AppNotificationManager. Scan state and last scan time are kept in AppPrivacyPrefs.
 */
package com.zenrivio.ap.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanHelper;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanTask;
import com.zenrivio.AppPrivacy.cloudscan.RealtimeScanManager;
import com.zenrivio.AppPrivacy.cloudscan.ScanResult2;
import com.zenrivio.AppPrivacy.config.ConfigChangeListener;
import com.zenrivio.AppPrivacy.datastore.AppPrivacyCallback;
import com.zenrivio.AppPrivacy.result.ScanResultListener;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppUiUtils;
import com.zenrivio.cloudscan.scan.ActionReport;
import com.zenrivio.cloudscan.scan.BaseReputation;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppPrivacyManager implements ConfigChangeListener,
		ScanResultListener, CloudScanHelper.ScanCallback {

	public interface ApScanListener {
		void onStart2();
		void onFinish2();
		void onAppReputation(int nAppScanned, int cloudTotal, String appname);
	}

	public interface StatusListener {
		void onRiskyCountChanged(int flags);
		void onAppsAdded(List<String> addedList);
		void onAppsRemoved(List<String> removedList);
	}

	/**
	 * callback for scan progress
	 */
	private class CloudScanListener implements CloudScanHelper.ScanListener {
		/**
		 * Nothing is done on finish; the scan-finished work happens in onScanFinished of the outer
		 * class.
		 */
		@Override
		public void onFinished() {
		}

		@Override
		public void onItemFound(PrivacyReputation item) {
			// Flag 2 makes notifyStatusListeners recount risky apps before telling listeners.
			notifyStatusListeners(2);
			// Passed on only for an item with reputation 0 and notable 1; a null item skips this
			// but still triggers the recount above.
			if (item != null && item.reputation == 0 && item.notable == 1) {
				AppNotificationManager.getInstance(appContext).onAppStateChanged(item.pkgName, true);
			}
		}

		@Override
		public void onProgress(int totalCount) {
		}
	}

	/**
	 * Registered for scan type 2; on finish it updates scan state, last scan time and status
	 * listeners, but it does not call the ApScanListener list.
	 */
	private class OssScanListener implements CloudScanHelper.ScanCallback {
		@Override
		public void onStart() {
		}

		@Override
		public void onScanFinished(int status, ScanResult2 resultStore) {
			LogFacade.debug(TAG, "OSS finished.");
			updateScanNotification(status);
			AppPrivacyPrefs.getInstance(appContext).setLastScanTime(System.currentTimeMillis());
			// 18 is 16|2, so bit 2 triggers a risky-count refresh before listeners are called.
			notifyStatusListeners(18);
		}

		@Override
		public void onItemScanned(PrivacyReputation reputation, int progress,
				int totalCount) {
		}
	}

	private static final String TAG = "AppPrivacyManager";

	private static AppPrivacyManager sInstance = null;

	private Context appContext = null;

	private int scanMode = 1;

	/**
	 * count of risky apps
	 */
	private int riskyAppCount = -100;

	/**
	 * when share button clicked
	 */
	private HashSet<String> userClickedApps = new HashSet<String>();

	private CloudScanListener cloudScanListener = new CloudScanListener();

	private OssScanListener ossScanListener = new OssScanListener();

	/**
	 * Guarded by synchronizing on the list itself; dispatch copies it first so callbacks run
	 * outside the lock.
	 */
	private ArrayList<StatusListener> statusListeners = new ArrayList<StatusListener>();

	private ArrayList<ApScanListener> scanListeners = new ArrayList<ApScanListener>();

	/**
	 * Listener registration happens only when the instance is first created, so one getInstance
	 * call is enough to start receiving callbacks.
	 */
	public static synchronized AppPrivacyManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppPrivacyManager(context);
			sInstance.registerListeners();
		}
		return sInstance;
	}

	/**
	 * Chooses among clear, reminder or no action. Old 3 and new 0 clears; old 0 and new 3 posts a
	 * reminder; old -100 (not yet loaded) and new 0 does nothing, because the old count is not
	 * positive.
	 */
	private void updateRiskNotification(int oldCount, int newCount) {
		if (newCount <= 0) {
			if (oldCount > 0) {
				AppNotificationManager.getInstance(appContext).clearNotification();
			}
		} else {
			// An unchanged positive count does not repost.
			if (newCount != oldCount) {
				AppNotificationManager.getInstance(appContext)
					.showRiskyAppNotification(newCount, true);
			}
		}
	}

	private AppPrivacyManager(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Returns false for a null context without asking the feature delegate.
	 */
	public static boolean isFeatureEnabled(Context c) {
		boolean result = false;
		if (c != null) {
			JunkFilouDelegate delegate = new JunkFilouDelegate(c);
			result = delegate.isFeatureEnabled2(c.getString(ResourceIds.string.feature_aa));
		}
		return result;
	}

	/**
	 * Synchronized with getRiskyAppCount2 so readers never see a half-done update. The
	 * notification is updated before the field is overwritten, because updateRiskNotification
	 * needs the old value.
	 */
	private synchronized void setRiskyAppCountInternal(int count) {
		boolean changed = (riskyAppCount != count);
		if (changed) {
			updateRiskNotification(riskyAppCount, count);
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "setRiskyAppCountInternal last: "
						+ riskyAppCount + " new: " + count);
			}
			riskyAppCount = count;
		}
	}

	/**
	 * Runs on the caller's thread; listeners get the raw flags value, e.g. 34 for results changed
	 * or 4 for scan state.
	 */
	private void notifyStatusListeners(final int flags) {
		// check if need reload risk count from db
		if ((flags & 2) != 0) {
			// Flags 2, 18 and 34 all have bit 2 set and reload the count here; flags 1 and 4 skip
			// the reload.
			refreshRiskyAppCount();
		}
		List<StatusListener> listeners = null;
		// Copying under the lock lets a listener register or unregister during its own callback
		// without affecting this loop.
		synchronized (statusListeners) {
			listeners = new ArrayList<StatusListener>(statusListeners);
		}
		int total = listeners.size();
		for (int i = 0; i < total; i++) {
			StatusListener listener = listeners.get(i);
			listener.onRiskyCountChanged(flags);
		}
	}

	/**
	 * Only states 0 through 3 are stored and announced with flag 4; any other value, e.g. 5, is
	 * ignored without notifying anyone.
	 */
	private void updateScanState(int state) {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
			AppPrivacyPrefs.getInstance(appContext).setScanState(state);
			notifyStatusListeners(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a PendingIntent carrying the toast text and fires it at once; if it was cancelled,
	 * the exception is only logged.
	 */
	private void showNotification(String text) {
		if (appContext != null) {
			NotificationHelperService.NotificationBuilder builder = new NotificationHelperService.NotificationBuilder(
					appContext, 0);
			builder.setToastText(text);
			PendingIntent pi = builder.build();
			if (pi != null) {
				try {
					pi.send();
				} catch (PendingIntent.CanceledException e) {
					LogFacade.warn(TAG, "", e);
				}
			}
		}
	}

	/**
	 * Bit 0x20 in the result marks a stop. Result 0x21 sets state 3 unless the state is already 2
	 * or 3; result 64 has no 0x20 bit and sets state 2 unless it is already 2.
	 */
	private void updateScanNotification(int result) {
		int lastState = getScanState();
		boolean endByStopCmd = ((result & 0x20) != 0);
		if (endByStopCmd) {
			if (lastState != 3 
					&& lastState != 2) {
				updateScanState(3);
			}
		} else {
			if (lastState != 2) {
				updateScanState(2);
			}
		}
	}

	private void notifyAppsAdded(List<String> addedList) {
		List<StatusListener> listeners;
		synchronized (statusListeners) {
			listeners = new ArrayList<StatusListener>(statusListeners);
		}
		int total = listeners.size();
		for (int i = 0; i < total; i++) {
			StatusListener listener = listeners.get(i);
			listener.onAppsAdded(addedList);
		}
	}

	private void notifyAppsRemoved(List<String> removedList) {
		List<StatusListener> listeners;
		synchronized (statusListeners) {
			listeners = new ArrayList<StatusListener>(statusListeners);
		}
		int total = listeners.size();
		for (int i = 0; i < total; i++) {
			StatusListener listener = listeners.get(i);
			listener.onAppsRemoved(removedList);
		}
	}

	/**
	 * Asks AppPrivacyCallback to remove the given packages. Only on success does it refresh the
	 * count (flag 2) and send the list to onAppsRemoved; a null or empty list returns false with
	 * no calls.
	 */
	private boolean addApps(List<String> packages) {
		boolean result = false;
		if (packages != null && packages.size() > 0) {
			AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
			result = callback.removePackages(packages);
		}
		if (result) {
			notifyStatusListeners(2);
			notifyAppsRemoved(packages);
		}
		return result;
	}

	/**
	 * Registers this object for scan type 1 and the OSS listener for scan type 2, then creates the
	 * scan helper once if none exists.
	 */
	private void registerListeners() {
		AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
		callback.registerCloudScanListener(this.cloudScanListener);
		callback.registerScanCallback(1, this);
		callback.registerConfigListener((ConfigChangeListener)this);
		callback.registerResultListener((ScanResultListener)this);
		callback.registerScanCallback(2, this.ossScanListener);
		if (scanHelper == null) {
			scanHelper = new APScanUtil.ScanHelper(appContext, 1);
		}
	}

	/**
	 * Counts risky reports after dropping those with status 1 and those whose package is no longer
	 * installed. Of five reports, one with status 1 and one uninstalled leave 3. A null context or
	 * null report list gives 0.
	 */
	private int countRiskyApps() {
		int count = 0;
		if (appContext != null) {
			AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
			List<PrivacyReputation> reports = callback.getRiskyReports(false);
			if (reports != null) {
				int alreadyRemovedAppStatus = 1;
				Iterator<PrivacyReputation> it = reports.iterator();
				while(it.hasNext()) {
					PrivacyReputation report = it.next();
					if (report.status == alreadyRemovedAppStatus) {
						it.remove();
					} else {
						// Installed apps are checked one by one through the package manager, so
						// the cost grows with the number of risky reports.
						if (!AppUiUtils.isAppInstalled(appContext.getPackageManager(), report.pkgName)) {
							it.remove();
						}
					}
				}
				count = reports.size();
			}
		}
		return count;
	}

	/**
	 * Reads the stored reports instead of trusting the cached value, then lets
	 * setRiskyAppCountInternal handle notification changes.
	 */
	private void refreshRiskyAppCount() {
		// query count of risky apps from database
		int count = countRiskyApps();
		setRiskyAppCountInternal(count);
	}

	private APScanUtil.ScanHelper scanHelper;

	/**
	 * Calls registerListeners again on the existing instance; getInstance has already done this
	 * once on creation.
	 */
	public void init() {
		registerListeners();
	}

	public void setScanMode(int mode) {
		if (scanMode != mode) {
			scanMode = mode;
		}
	}

	/**
	 * Called for scan type 1 results. Order matters: scan state is updated before scan listeners
	 * get onFinish2, so they can read the final state. Status listeners are told last, with flag
	 * 18, after the last scan time is saved.
	 */
	@Override
	public void onScanFinished(int result, ScanResult2 resultStore) {
		LogFacade.info(TAG, "onFinish() +++");
		if (appContext != null) {
			// Result 64 alone also shows a failure toast; results with other bits added do not.
			if (result == 64) {
				showNotification(appContext
						.getString(ResourceIds.string.ap_scan_tip_failed_other));
			}
			updateScanNotification(result);
			List<ApScanListener> listeners;
			synchronized (scanListeners) {
				listeners = new ArrayList<ApScanListener>(scanListeners);
			}
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				ApScanListener listener = listeners.get(i);
				listener.onFinish2();
			}
			AppPrivacyPrefs.getInstance(appContext).setLastScanTime(System.currentTimeMillis());
			notifyStatusListeners(18);
			LogFacade.info(TAG, "onFinish() ---");
		}
	}

	/**
	 * Ignores null and duplicate listeners; the size logged before and after shows whether one was
	 * added.
	 */
	public void registerScanListener(ApScanListener listener) {
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "regAPScanListener +++ total:"
					+ this.scanListeners.size());
		}
		synchronized(scanListeners) {
			if (listener != null && !scanListeners.contains(listener)) {
				scanListeners.add(listener);
			}
		}
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "regAPScanListener --- total:"
					+ this.scanListeners.size());
		}
	}

	/**
	 * Same null and duplicate rules as registerScanListener, applied to the status listener list.
	 */
	public void registerStatusListener(StatusListener listener) {
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "regAPStatusListener +++ total:"
					+ this.statusListeners.size());
		}
		synchronized(statusListeners) {
			if (listener != null && !statusListeners.contains(listener)) {
				statusListeners.add(listener);
			}
		}
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "regAPStatusListener --- total:"
					+ this.statusListeners.size());
		}
	}

	/**
	 * The parameter order here is (totalCount, progress), and listeners receive them as (progress,
	 * totalCount). Nothing is sent for a null item or a null context.
	 */
	@Override
	public void onItemScanned(PrivacyReputation item, int totalCount,
			int progress) {
		LogFacade.info(TAG, "onReputationReceived() +++ ");
		if (appContext != null && item != null) {
			if (LogFacade.isLoggable(TAG, 4)) {
				LogFacade.info(TAG, "onReputationReceived() repu :" + item
						+ " " + progress + "/" + totalCount);
			}
			PackageManager packageManager = appContext.getPackageManager();
			// Scan listeners get the app label looked up from the package manager rather than the
			// package name.
			String appLabel = AppUiUtils.getAppLabel(packageManager, item.pkgName).toString();
			List<ApScanListener> listeners;
			synchronized (scanListeners) {
				listeners = new ArrayList<ApScanListener>(scanListeners);
			}
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				ApScanListener listener = listeners.get(i);
				listener.onAppReputation(progress, totalCount, appLabel);
			}
			LogFacade.info(TAG, "onReputationReceived() ---");
		}
	}

	/**
	 * Only the apconfig_oas_status setting reaches listeners, with flag 1, which does not recount
	 * risky apps.
	 */
	@Override
	public void onConfigChanged(String name) {
		if ("apconfig_oas_status".equals(name)) {
			notifyStatusListeners(1);
		}
	}

	/**
	 * Null or empty report lists are not forwarded.
	 */
	public void submitActionReports(ArrayList<ActionReport> reports) {
		if (appContext != null) {
			if (reports != null && reports.size() > 0) {
				AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
				callback.submitActionReports(reports);
			}
		}
	}

	@Override
	public void onResultsChanged(List<PrivacyReputation> reports) {
		// 34 is 32|2, so changed results also trigger a risky-count reload.
		notifyStatusListeners(34);
	}

	public void setInitialScanEnabled(boolean set) {
		if (LogFacade.isLoggable(TAG, 3)) {
			LogFacade.debug(TAG, "set enable inital scan: " + set);
		}
		if (appContext != null) {
			AppPrivacyPrefs.getInstance(appContext).setInitialScanEnabled(set);
		}
	}

	/**
	 * Clears both the callback's stored data and the prefs; the cached risky count and listener
	 * lists are left as they are.
	 */
	public synchronized void clearData2() {
		if (appContext != null) {
			LogFacade.debug(TAG, "clearData()");
			AppPrivacyCallback.getInstance(appContext).clearData();
			AppPrivacyPrefs.getInstance(appContext).clear();
		}
	}

	@Override
	public void onStart() {
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "onStart() +++");
		}
		// A state of 2 is kept; any other state becomes 1 and is announced with flag 4 before scan
		// listeners get onStart2.
		if (appContext != null) {
			// clear last scan state
			if (getScanState() != 2) {
				updateScanState(1);
			}
			List<ApScanListener> listeners;
			synchronized (scanListeners) {
				listeners = new ArrayList<ApScanListener>(scanListeners);
			}
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				ApScanListener listener = listeners.get(i);
				listener.onStart2();
			}
			LogFacade.info(TAG, "onStart() ---");
		}
	}

	/**
	 * changed must be computed before setRiskyAppCountInternal, which overwrites riskyAppCount.
	 * Listeners are then told with flag 2 on a background thread, directly rather than through
	 * notifyStatusListeners, so no recount from the database happens.
	 */
	public void updateRiskyAppCount(int count) {
		boolean changed = (riskyAppCount != count);
		setRiskyAppCountInternal(count);
		if (changed) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					List<StatusListener> listeners;
					synchronized (statusListeners) {
						listeners = new ArrayList<StatusListener>(
								statusListeners);
					}
					int total = listeners.size();
					for (int i = 0; i < total; i++) {
						StatusListener listener = listeners.get(i);
						listener.onRiskyCountChanged(2);
					}
				}
			});
		}
	}

	/**
	 * Removing a listener that was never registered leaves the list unchanged.
	 */
	public void unregisterStatusListener(StatusListener listener) {
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "unregAPStatusListener +++ total:"
					+ this.statusListeners.size());
		}
		synchronized(statusListeners) {
			if (listener != null) {
				statusListeners.remove(listener);
			}
		}
		if (LogFacade.isLoggable(TAG, 4)) {
			LogFacade.info(TAG, "unregAPStatusListener --- total:"
					+ this.statusListeners.size());
		}
	}

	/**
	 * Records a package whose share button was clicked, so that a later package change can count
	 * it once in onPackagesChanged.
	 */
	public void addUserClickedApp(String packagename) {
		LogFacade.debug("shareap", "addUserClickedApp:" + packagename);
		synchronized (userClickedApps) {
			if (!userClickedApps.contains(packagename)) {
				userClickedApps.add(packagename);
			}
		}
	}

	/**
	 * Each changed package that had a recorded share click raises the ap_share trigger count by 1
	 * and is then removed, so it is counted only once. Afterwards the risky count is reloaded
	 * (flag 2) and listeners get the list, even when it is null or empty.
	 */
	@Override
	public void onPackagesChanged(List<String> packages) {
		if (packages != null && packages.size() > 0) {
			synchronized (userClickedApps) {
				for (String pkg : packages) {
					if (userClickedApps.contains(pkg)) {
						LogFacade.debug("shareap", "increase count");
						ShareUtils.increaseTriggerCount(appContext, "ap_share",
								1L);
						userClickedApps.remove(pkg);
					}
				}
			}
		}
		notifyStatusListeners(2);
		notifyAppsAdded(packages);
	}

	public void setCloudEnabled(boolean yes) {
		if (appContext != null) {
			AppPrivacyCallback.getInstance(appContext).setCloudEnabled(yes);
		}
	}

	public int getScanMode() {
		return scanMode;
	}

	public void removeUserClickedApp(String packagename) {
		LogFacade.debug("shareap", "removeUserClickedApp:" + packagename);
		synchronized (userClickedApps) {
			if (userClickedApps.contains(packagename)) {
				userClickedApps.remove(packagename);
			}
		}
	}

	public void setPeriodicScanEnabled(boolean yes) {
		if (appContext != null) {
			AppPrivacyPrefs.getInstance(appContext).setPeriodicScanEnabled(yes);
		}
	}

	/**
	 * Fills result with risky apps and returns true; it returns false, leaving result untouched,
	 * when the context or result is null. Reports with status 1 are skipped, but installed state
	 * is not checked here, unlike countRiskyApps.
	 */
	public boolean getRiskyApps2(List<AppData> result) {
		boolean ok = false;
		if (appContext != null && result != null) {
			AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
			List<PrivacyReputation> reports = callback.getRiskyReports(false);
			// Passes the fetched list to the callback's removeCachedReports before it is read.
			removeCachedReports(reports);
			result.clear();
			if (reports != null) {
				int alreadyRemovedAppStatus = 1;
				// One holder is reused for every report, and a new AppData is built from it for
				// each entry added to result.
				AppData holder = new AppData();
				Iterator<PrivacyReputation> it = reports.iterator();
				while(it.hasNext()) {
					PrivacyReputation report = it.next();
					if (report.status == alreadyRemovedAppStatus) {
						it.remove();
						continue;
					}
					holder.pkgName = report.pkgName;
					holder.appName = null;
					holder.appCategory = report.category;
					holder.appCategoryRating = 0;
					holder.appRating = report.rating;
					holder.notableDesc = report.summary;
					holder.isNotable = (report.notable == 1);
					holder.isTrusted = false;
					holder.hasCategory = report.hasCategory();
					holder.isSystemApp = false;
					holder.isWhiteListApp = false;
					holder.descList = report.descriptions;
					holder.setSelected(false);
					AppData app = new AppData(holder);
					LogFacade.debug(TAG, "getRiskyApps(): " + holder.pkgName
							+ " -- " + holder.appRating);
					result.add(app);
				}
			}
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "getRiskyApps(): total count: " + result.size());
			}
			// After listing, the cached count is reloaded from the database and status listeners
			// are notified.
			notifyStatusListeners(2);
			ok = true;
		}
		return ok;
	}

	/**
	 * -100 marks a count that has not been loaded yet; the first call loads it from the database,
	 * and later calls return the cached value.
	 */
	public synchronized int getRiskyAppCount2() {
		if (appContext == null) {
			return 0;
		}
		if (riskyAppCount == -100) {
			refreshRiskyAppCount();
		}
		if (LogFacade.isLoggable(TAG, 3)) {
			LogFacade.debug(TAG,
					"getRiskyAppCount() : " + riskyAppCount);
		}
		return riskyAppCount;
	}

	/**
	 * An empty or null package name, or a null context, gives false without asking the callback.
	 */
	public boolean isAppTrusted(String packageName) {
		boolean trusted = false;
		if (appContext != null) {
			if (!TextUtils.isEmpty(packageName)) {
				AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
				trusted = callback.isAppTrusted(packageName);
			}
		}
		return trusted;
	}

	/**
	 * Fills result with every report returned for reputation flag 31 and returns true; the return
	 * is false only when the context or result is null.
	 */
	public boolean getAllApps2(List<AppData> result) {
		boolean ok = false;
		if (appContext != null && result != null) {
			AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
			int reputationFlag = 31;
			List<PrivacyReputation> reports = callback.getReports(reputationFlag, false);
			removeCachedReports(reports);
			result.clear();
			if (reports != null) {
				AppData holder = new AppData();
				for (PrivacyReputation report : reports) {
					holder.pkgName = report.pkgName;
					holder.appName = null;
					holder.appCategoryRating = report.categoryRating;
					holder.appRating = report.rating;
					holder.notableDesc = report.summary;
					holder.isNotable = (report.notable == 1);
					// Trust is looked up only for notable apps; other apps are never marked
					// trusted.
					holder.isTrusted = holder.isNotable ? isAppTrusted(report.pkgName)
							: false;
					holder.hasCategory = report.hasCategory(); 
					holder.isSystemApp = (report.status == 1);
					holder.isWhiteListApp = (report.reputation == 1);
					holder.descList = report.descriptions;
					// System apps (status 1) and whitelisted apps (reputation 1) are shown as not
					// notable, even after their trust check used the original notable value.
					if (holder.isSystemApp || holder.isWhiteListApp) {
						holder.isNotable = false;
					}
					holder.appCategory = report.category;
					// Reports without a category get the localized "unknown" label instead of
					// report.category.
					if (holder.hasCategory == false) {
						holder.appCategory = appContext
								.getString(ResourceIds.string.ap_category_unknown);
					}
					holder.setSelected(false);
					AppData app = new AppData(holder);
					if (LogFacade.isLoggable(TAG, 3)) {
						LogFacade.debug(TAG, "getAllApps(): "
										+ holder.pkgName
										+ " -- "
										+ holder.appCategory
										+ " -- "
										+ holder.appRating);
					}
					result.add(app);
				}
			}
			
			ok = true;
		}
		return ok;
	}

	public boolean isPrivacyScanPending() {
		// Defaults to true when there is no context, unlike the other pref-backed checks, which
		// default to false.
		boolean pending = true;
		if (appContext != null) {
			AppPrivacyPrefs prefs = AppPrivacyPrefs.getInstance(appContext);
			pending = prefs.isPrivacyScanPending();
		}
		return pending;
	}

	public boolean isScanning() {
		boolean scanning = false;
		if (appContext != null) {
			scanning = AppPrivacyCallback.getInstance(appContext).isScanning();
		}
		return scanning;
	}

	/**
	 * Drops each package from the share-click set first, so an uninstall started here is not
	 * counted as a share in onPackagesChanged.
	 */
	public boolean removeApps(List<String> list) {
		if (list != null && (!list.isEmpty())) {
			Iterator<String> it = list.iterator();
			while(it.hasNext()) {
				String packageName = it.next();
				removeUserClickedApp(packageName);
			}
		}
		return addApps(list);
	}

	public boolean hasPendingAlert() {
		boolean alert = false;
		if (appContext != null) {
			alert = AppPrivacyPrefs.getInstance(appContext).hasPendingAlert();
		}
		return alert;
	}

	public void resetAlert() {
		if (appContext != null) {
			AppPrivacyPrefs.getInstance(appContext).setPendingAlert(false);
		}
	}

	/**
	 * The state comes from AppPrivacyPrefs with a default of 0; onStart, updateScanNotification
	 * and the OSS listener all read it.
	 */
	public int getScanState() {
		int defValue = 0;
		int state = AppPrivacyPrefs.getInstance(appContext).getScanState(defValue);
		return state;
	}

	public long getLastScanTime() {
		long defVal = 0;
		long value = AppPrivacyPrefs.getInstance(appContext)
				.getLastScanTime(defVal);
		return value;
	}

	public boolean isScanPending() {
		boolean enabled = false;
		if (appContext != null) {
			enabled = AppPrivacyPrefs.getInstance(appContext).isScanPending();
		}
		return enabled;
	}

	/**
	 * True while a type 1 scan task exists in the callback.
	 */
	public boolean isCloudScanActive() {
		boolean result = false;
		if (appContext != null) {
			CloudScanTask task = AppPrivacyCallback.getInstance(appContext)
					.getScanTask(1);
			result = (task != null);
		}
		return result;
	}

	/**
	 * Starts a type 1 scan with this object as the callback; true means a task was created.
	 */
	public boolean startManualScan2() {
		LogFacade.info(TAG, "startManualScan()");
		boolean result = false;
		if (appContext != null) {
			CloudScanTask task = AppPrivacyCallback.getInstance(appContext)
					.startScan(1, this);
			result = (task != null);
		}
		return result;
	}

	/**
	 * Starts a type 8 scan, reported through this object like a manual scan.
	 */
	public boolean startInitialScan2() {
		LogFacade.info(TAG, "startInitialScan()");
		boolean result = false;
		if (appContext != null) {
			CloudScanTask task = AppPrivacyCallback.getInstance(appContext)
					.startScan(8, this);
			result = (task != null);
		}
		return result;
	}

	/**
	 * Stops the scan helper first, then cancels the type 1 task if one exists; with a context but
	 * no task the result stays true.
	 */
	public boolean cancelScan() {
		scanHelper.stop();
		boolean result = true;
		if (appContext == null) {
			result = false;
		} else {
			CloudScanTask task = AppPrivacyCallback.getInstance(appContext)
					.getScanTask(1);
			if (task != null) {
				result = task.cancel();
			}
		}
		return result;
	}

	/**
	 * Forwards to the callback; getRiskyApps2 and getAllApps2 call it on each list they fetch.
	 */
	public void removeCachedReports(List<? extends BaseReputation> reports) {
		if (appContext != null) {
			AppPrivacyCallback callback = AppPrivacyCallback.getInstance(appContext);
			callback.removeCachedReports(reports);
		}
	}

	public boolean isAnyScanRunning() {
		boolean bRunning = false;
		if (appContext != null) {
			CloudScanTask task = AppPrivacyCallback.getInstance(appContext)
					.getScanTask(1);
			boolean running = RealtimeScanManager.getInstance(appContext)
					.isRunning();
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug("Test.....", "handler:" + task);
				LogFacade.debug("Test.....", "running:" + running);
			}
			// True if either the realtime scan manager is running or a type 1 scan task exists.
			bRunning = (running || (task != null));
		}
		return bRunning;
	}

	public APScanUtil.ScanHelper getScanHelper() {
		return scanHelper;
	}

	/**
	 * Recounts from the database without updating riskyAppCount or the notification.
	 */
	public int queryRiskyAppCount() {
		return countRiskyApps();
	}

}
