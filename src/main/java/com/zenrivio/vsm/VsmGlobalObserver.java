/*
 * Acts as one process-wide observer that turns events from the security SDK services into log
 * records, status-bar notifications, stored settings and analytics reports. getInstance builds the
 * singleton and its four listener objects: threat, update, device scan and real-time scan.
 * register then attaches them, together with this object as a configuration listener, and
 * unregister detaches them. Device-scan and update listeners keep per-run state between their
 * start and finish callbacks and reset it at the end. Detected threats go through
 * removeDetectedThreat, which either deletes them, drops ignored PUPs or hands them to the threat
 * manager. A set of waiting threat URIs, guarded by its own lock, ties later removals to a share
 * trigger counter.
 */
package com.zenrivio.vsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanProgress;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.MessageScanObj;
import com.zenrivio.dsf.scan.impl.ThreatScanObj;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.DeviceScanHelper;
import com.zenrivio.utils.InitScanManager;
import com.zenrivio.utils.LogRecorder;
import com.zenrivio.utils.ThreatNotifier;
import com.zenrivio.utils.UpdateHelper;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.config.ConfigManager2.ConfigListener;
import com.zenrivio.vsm.config.ConfigUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.core.threat.AppInfoHelper;
import com.zenrivio.vsm.message.AttachmentUtils;
import com.zenrivio.vsm.message.MessageThreatUtils;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.DeviceScanListener;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanEvent;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanTarget;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.RealtimeScanManager.RealtimeScanListener;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.sdk.ThreatManager2.ThreatListener;
import com.zenrivio.vsm.storage.SettingsStorage;
import com.zenrivio.vsmandroid.AlertDetails;
import com.zenrivio.vsmandroid.OdsSummary;
import com.zenrivio.vsmandroid.power.PowerLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ConfigListener so that onSettingChanged can refresh the cached scan action and PUP
 * settings while registered; all SDK callbacks arrive through the anonymous listeners built in
 * initListeners.
 */
public class VsmGlobalObserver implements ConfigListener {
	/**
	 * Always holds the application context (see the constructor), so it can outlive any activity
	 * that first asked for the instance.
	 */
	private Context context = null;
	/**
	 * Makes register and unregister idempotent: a second register, or an unregister without a
	 * prior register, returns at once.
	 */
	private boolean started = false;
	/**
	 * Cached "ScanAction" setting. removeDetectedThreat deletes detections only when it is 1, and
	 * handleRealTimeDetections launches the alert screen only when it is 0.
	 */
	private int scanAction = 0;
	/**
	 * Cached "PupScan" setting. When false, non-scheduled detections containing a PUP or
	 * Suspicious threat are dropped, and onSettingChanged installs a PupThreatFilter on the threat
	 * manager.
	 */
	private boolean pupScan = true;
	/**
	 * Guards the creation of the singleton in getInstance.
	 */
	private static Object instanceLock = new Object();
	private static VsmGlobalObserver instance = null;
	/**
	 * Fetched once in initListeners and used by both scan listeners' onScanError; the other
	 * methods look the service up again at each call.
	 */
	private ThreatManager2 threatManager = null;
	private ThreatListener threatListener = null;
	private McsUpdateMgr.UpdateListener updateListener = null;
	private DeviceScanListener deviceScanListener = null;
	private RealtimeScanListener realtimeScanListener = null;
	/**
	 * Reset to zero at each device scan start and increased once per successful deletion that was
	 * not an automatic real-time removal.
	 */
	private int removedThreatCount = 0;
	/**
	 * Static lock around every read and write of removedThreatCount, because scan callbacks and
	 * getRemovedThreatCount may run on different threads.
	 */
	private static Object scanCountLock = new Object();

	/**
	 * Created and registered in onDeviceScanStarted and unregistered and cleared at the end of
	 * onDeviceScanFinished, so it is non-null only while a device scan is running.
	 */
	private StopScanReceiver stopScanReceiver = null;

	/**
	 * Receives the customized stop-scan broadcast while a device scan runs, cancels active scans
	 * and records that the stop came from a request.
	 */
	private class StopScanReceiver extends BroadcastReceiver {
		/**
		 * Read by onDeviceScanFinished to suppress the manual scan summary screen after a stop
		 * request.
		 */
		public boolean stopRequested = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The action is compared against the customized stop string; an intent with a null
				// action throws inside the try and is only logged, so no cancel happens.
				if (intent.getAction().equals(Customization.getInstance(VsmGlobalObserver.this.context).getString(Customization.CustomizedString.ACTION_STOP_SCAN))) {
					DeviceScanHelper.cancelActiveScans(VsmGlobalObserver.this.context);
					stopRequested = true;
				}
			} catch (Exception e) {
				LogFacade.verbose("VSMGlobalObserver", "ExStopScanReceiver", e);
			}
		}
	}

	/**
	 * Maps a scan duration in whole seconds to the upper bound of its reporting range. For
	 * example, 45 falls in the range above 30 up to 60 and gives "60". 3 gives "5", 1801 gives
	 * "More than 1800", and zero or negative gives the empty string.
	 */
	private String getScanIntervalBucket(int interval) {
		String bucket = "";
		// Zero or negative durations leave the bucket empty; reportScanSummary then sends an empty
		// &cd32 value.
		if (interval <= 0) {
			return bucket;
		}
		// Since non-positive values already returned, this test holds exactly for durations above
		// 5; the else branch covers 1 to 5.
		if (interval <= 0 || interval > 5) {
			if (interval > 5 && interval <= 10) {
				bucket = String.valueOf(10);
			} else if (interval > 10 && interval <= 30) {
				bucket = String.valueOf(30);
			} else if (interval > 30 && interval <= 60) {
				bucket = String.valueOf(60);
			} else if (interval > 60 && interval <= 120) {
				bucket = String.valueOf(120);
			} else if (interval > 120 && interval <= 300) {
				bucket = String.valueOf(300);
			} else if (interval > 300 && interval <= 900) {
				bucket = String.valueOf(900);
			} else if (interval > 900 && interval <= 1800) {
				bucket = String.valueOf(1800);
			} else {
				bucket = "More than 1800";
			}
		} else {
			bucket = String.valueOf(5);
		}
		return bucket;
	}

	/**
	 * Count of non-system, non-own packages, taken once from installedPackages in initListeners.
	 */
	private int installedPackageCount;
	private List<String> installedPackages = null;
	/**
	 * Bucketed form of installedPackageCount that reportScanSummary sends as &cd31 for device
	 * scans.
	 */
	private String packageCountBucket = null;

	/**
	 * URIs that were flagged as waiting for removal; handleRemovingThreat consumes an entry when
	 * the matching threat is removed.
	 */
	private Set<String> waitingThreats = new HashSet<String>();
	/**
	 * Guards waitingThreats in isWaitingThreat, addWaitingThreat, removeWaitingThreat and
	 * handleRemovingThreat.
	 */
	private Object waitingThreatsLock = new Object();

	/**
	 * Maps a package count to the upper bound of its range. For example, 35 fails the up-to-20
	 * test and passes the up-to-50 test, giving "50". Every int reaches a branch: counts of 1 or
	 * less give "1" and counts above 200 give "More than 200", so the result is never null.
	 */
	private String getCountBucket(int count) {
		String bucket = null;
		if (count <= 1) {
			bucket = "1";
		} else if (count > 1 && count <= 20) {
			bucket = "20";
		} else if (count > 1 && count <= 50) {
			bucket = "50";
		} else if (count > 50 && count <= 100) {
			bucket = "100";
		} else if (count > 100 && count <= 200) {
			bucket = "200";
		} else if (count > 200) {
			bucket = "More than 200";
		}

		return bucket;
	}

	/**
	 * Private, so instances come only from getInstance. vsmProfileEnabled is read once here, and
	 * later changes to the stored flag do not reach a running instance.
	 */
	private VsmGlobalObserver(Context context) {
		this.context = context.getApplicationContext();
		// The field is declared further down, but its initializer runs before this constructor
		// body, so the value stored here is not overwritten.
		vsmProfileEnabled = SettingsStorage.getBoolean(this.context, "enable_vsm_profile", false);
	}

	/**
	 * Returns the singleton, creating it and its listeners under instanceLock on first use. When
	 * no instance exists yet and context is null it returns null. Once created, the context
	 * argument is ignored.
	 */
	public static VsmGlobalObserver getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				if (context == null)
					return null;
				LogFacade.info("VSMGlobalObserver", "New VSMGlobalObserver instance");
				instance = new VsmGlobalObserver(context);
				// initListeners only builds the listener objects; none of them receives events
				// until register is called.
				instance.initListeners();
			}
			return instance;
		}
	}

	/**
	 * Builds the four listener objects and takes the installed package snapshot. It must run
	 * before register, which hands these fields to the SDK services; getInstance guarantees this
	 * by calling it right after construction.
	 */
	private void initListeners() {
		// The package list is computed only if missing. Device-scan onScanFinished clears these
		// three fields and no other code in this class refills them, so later summaries carry
		// whatever value remains.
		if (installedPackages == null)
			installedPackages = getInstalledPackages();
		installedPackageCount = installedPackages.size();
		packageCountBucket = getCountBucket(installedPackageCount);
		threatManager = (ThreatManager2) SdkRegistry.getInstance(context).getService(
				"sdk:ThreatMgr");
		// Only additions and removals are forwarded to the outer class; threat updates are
		// ignored, and getObservedTypes returns null.
		threatListener = new ThreatListener() {

			@Override
			public void onThreatUpdated(Threat threat, Threat oldThreat) {
			}

			@Override
			public void onThreatAdded(Threat threat) {
				VsmGlobalObserver.this.onThreatAdded(threat);
			}

			@Override
			public void onThreatRemoved(Threat threat) {
				VsmGlobalObserver.this.onThreatRemoved(threat);
			}

			@Override
			public List<String> getObservedTypes() {
				return null;
			}
		};

		// Collects timing, network type and version data between onUpdateStarted and
		// onUpdateFinished for one update at a time, then resets the fields at finish.
		updateListener = new McsUpdateMgr.UpdateListener() {

			// Report Variable
			private long startTime = 0;
			private long endTime = 0;
			private String oldMcsVer = null;
			private String newMcsVer = null;
			private String networkType = null;
			private String oldDatVer = null;
			private String unknownLabel = "unknow";
			// Set by onProfileUpdated for entity type 1 and consumed, then cleared, in
			// onUpdateFinished; without it no completion report is sent.
			private UpdateProfile profile;

			// Acquired in onUpdateStarted and released in onUpdateFinished.
			private PowerLock powerLock = new PowerLock();

			// Initialized when this anonymous listener is created inside initListeners; if the
			// service is missing it stays null and the version fields stay null.
			McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr) SdkRegistry.getInstance(context)
					.getService("sdk:McsUpdateMgr");

			@Override
			public void onUpdateStarted(McsUpdateMgr.UpdateEvent event) {
				LogFacade.debug("VSMGlobalObserver", "Update started.");
				startTime = System.currentTimeMillis();
				networkType = getNetworkType(context);

				if (mcsUpdateMgr != null) {
					oldMcsVer = mcsUpdateMgr.getVersion();
					if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG))
						LogFacade.debug("VSMGlobalObserver", "oldMcsVer: " + oldMcsVer);
				}

				LogFacade.debug("VSMGlobalObserver", "mPowerMgr.acquire().");
				// The timeout argument is passed as it stands; the matching release is in
				// onUpdateFinished.
				powerLock.acquire(context, 300000L);

				logUpdateStart(event);
				reportUpdateStarted(event, networkType);
			}

			@Override
			public void onUpdateFinished(McsUpdateMgr.UpdateEvent event) {
				LogFacade.debug("VSMGlobalObserver", "Update finished.");

				endTime = System.currentTimeMillis();

				if (mcsUpdateMgr != null) {
					newMcsVer = mcsUpdateMgr.getVersion();
				}

				LogFacade.debug("VSMGlobalObserver", "mPowerMgr.release().");
				powerLock.release();

				notifyUpdateResult(event, newMcsVer, oldMcsVer);

				// The elapsed time is the difference of the two wall-clock readings, in
				// milliseconds; for example a start at 10,000 and a finish at 25,500 report 15500.
				if (profile != null) {
					reportUpdateComplete(event, profile, oldDatVer, (endTime - startTime), networkType);
					profile = null;
				}

				networkType = null;
				oldDatVer = null;
				startTime = 0;
				endTime = 0;
				newMcsVer = null;
				oldMcsVer = null;
			}

			@Override
			public void onUpdateFailed(McsUpdateMgr.UpdateEvent event) {
			}

			@Override
			public void onProfileUpdated(UpdateProfile updateProfile) {
				if (updateProfile != null) {
					LogFacade.debug("REPORT", "reportUpdateProfile profile.getEntityType() : " + updateProfile.getEntityType());
					if (updateProfile.getEntityType() == 2) {
						oldDatVer = updateProfile.getOldVer();
					}
					if (updateProfile.getEntityType() == 1) {
						profile = updateProfile;
						if (updateProfile.getUpdateStatus() == 0
								|| updateProfile.getUpdateStatus() == 1
								|| updateProfile.getUpdateStatus() == 2) {
						} else {
							reportUpdateFailed(updateProfile, oldDatVer, networkType);
						}
					}
				}
			}
		};

		// Holds one set of run fields for device scans. Start and finish each overwrite them, so
		// the timing reflects the most recent onScanStarted.
		deviceScanListener = new DeviceScanListener() {
			// Report Variable
			long startTime = 0;
			long endTime = 0;
			private String networkType = null;
			private boolean deltaScan = false;
		    private boolean preventScheduleScan;
		    private boolean preventManualScan;
			// Limits cloud lookup failure reports to one per scan event: the entry starts false at
			// onScanStarted, turns true after the first report and is removed at onScanFinished.
			private Map<ScanEvent, Boolean> failureReported = new HashMap<ScanEvent, Boolean>();

			// For ScanJob targets only: marks the object to skip cloud scanning when it belongs to
			// a scheduled scan and the schedule flag is set, or to a manual scan and the manual
			// flag is set. The flags come from the latest onScanStarted.
			private void preventCloudScan(ScanEvent scanEvent, ScanObj scanObj) {
				if (scanEvent.getTarget() instanceof ScanJob) {
					final String label = ((ScanJob) scanEvent.getTarget()).label;
					final boolean check1 = "DeviceScanSchedule".equals(label);
					final boolean check2 = "DeviceScanManual".equals(label);
					if (this.preventScheduleScan && check1) {
						scanObj.skipCloudScan();
					}

					if (this.preventManualScan && check2) {
						scanObj.skipCloudScan();
					}
				}
			}

			@Override
			public void onScanStarted(ScanEvent event) {
				failureReported.put(event, false);
				networkType = getNetworkType(context);
				startTime = System.currentTimeMillis();

                this.preventScheduleScan = SettingsStorage.getBoolean(context, "enable_prevent_schedule_mcs_scan_by_cloud", true);
                this.preventManualScan = SettingsStorage.getBoolean(context, "enable_prevent_mcs_scan_by_cloud", true);
				if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
					LogFacade.debug("VSMGlobalObserver", "enable_prevent_schedule_mcs_scan_by_cloud : " + preventScheduleScan);
					LogFacade.debug("VSMGlobalObserver", "enable_prevent_mcs_scan_by_cloud : " + preventManualScan);
				}

				onDeviceScanStarted(event);
				reportOdsScanStart(event.getTarget());
			}

			@Override
			public void onScanFinished(ScanEvent event, int result,
					List<ScanResult2> results) {
				failureReported.remove(event);
				endTime = System.currentTimeMillis();
				reportDetectedThreats(event.getTarget(), results);
				reportScanTiming(event.getTarget(), (endTime - startTime));
				onDeviceScanFinished(event, result, results);
				reportScanSummaryFor(event.getTarget(), (endTime - startTime), result,
						deltaScan, networkType);
				installedPackages = null;
				installedPackageCount = 0;
				packageCountBucket = null;
				networkType = null;
				deltaScan = false;
			}

			@Override
			public void onObjectScanned(ScanEvent scanEvent, ScanObj scanObj) {
				if (scanObj != null) {
					Integer cloudAppScanFailType = (Integer) scanObj
							.getAttribute("CloudAppScanner.FailType");
					Integer cloudAppScanFailCode = (Integer) scanObj
							.getAttribute("CloudAppScanner.FailCode");

					if (cloudAppScanFailType != null) {
						if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
							LogFacade.debug("VSMGlobalObserver", "cloud scan failed type is " + cloudAppScanFailType);
						}
					}

					if (cloudAppScanFailCode != null) {
						if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
							LogFacade.debug("VSMGlobalObserver", "cloud scan failed  code is " + cloudAppScanFailCode);
						}
					}

					// For DELTA_SCAN
					if (!deltaScan) {
						// Once any object carries the delta attribute set to true, deltaScan stays
						// true until onScanFinished resets it. The attribute is then removed from
						// that object.
						Boolean binDeltaScan = (Boolean) scanObj
								.getAttribute("DeltaAppScan.IsDeltaScan");
						if (binDeltaScan != null && binDeltaScan) {
							deltaScan = true;
							Boolean boolIsDeltaScan = true;
							scanObj.removeAttribute("DeltaAppScan.IsDeltaScan");
						}
					}

					if ((cloudAppScanFailType != null && (cloudAppScanFailType == 2))
							|| (cloudAppScanFailType != null && (cloudAppScanFailType == 1))) { // HTTP
																								// error
						if (cloudAppScanFailCode != null) {
							String label = "<HTTP Error + "
									+ cloudAppScanFailCode + ">";
							if (!failureReported.get(scanEvent)){
								reportCloudLookupFailed(label, networkType);
								failureReported.put(scanEvent, true);
							}
						} else {
							if (!failureReported.get(scanEvent)) {
								reportCloudLookupFailed("No Network", networkType);
								failureReported.put(scanEvent, true);
							}
						}
					} else if ((cloudAppScanFailType != null)
							&& cloudAppScanFailType == 8) {
						if (cloudAppScanFailCode != null) {
							String label = "<Application Error + "
									+ cloudAppScanFailCode + ">";
							if (!failureReported.get(scanEvent)) {
								reportCloudLookupFailed(label, networkType);
								failureReported.put(scanEvent, true);
							}
						}
					}

				}

			}

			@Override
			public void onScanError(ScanEvent event, ScanObj scanObj, int errorId) {
				if (threatManager != null) {
					preventCloudScan(event, scanObj);
					threatManager.reportScanError(scanObj.getUri(), errorId);
				}
			}

			@Override
			public void onScanFailed(ScanEvent event) {
				onDeviceScanFailed(event);
			}

			@Override
			public void onThreatDetected(ScanEvent scanEvent, ScanResult2 result) {
				preventCloudScan(scanEvent, result.getScanObj());
				handleScanThreat(scanEvent, result);
			}

		};

		// Real-time scans share a single pair of timing fields, so the duration runs from the
		// latest onScanStarted to each onScanFinished.
		realtimeScanListener = new RealtimeScanListener() {
			// Report Variable
			long startTime = 0;
			long endTime = 0;
			private String networkType = null;

			@Override
			public void onScanStarted(String action, String target) {
				LogFacade.debug("VSMGlobalObserver", "Real-time scan started.");
				networkType = getNetworkType(context);
				startTime = System.currentTimeMillis();

				if (context != null) {
					if (!action.equals("OasScanMsg"))
						reportRealTimeScan(context, action);
				}
			}

			@Override
			public void onScanFinished(String action, String pkgName, List<ScanResult2> results) {
				endTime = System.currentTimeMillis();
				if (!action.equals("OasScanMsg")) {
					reportRealTimeScanTiming((endTime - startTime), networkType);
					reportRealTimeDetections(results);
				}
				LogFacade.debug("VSMGlobalObserver", "Real-time scan finished.");
				handleRealTimeDetections(action, pkgName, results);
			}

			@Override
			public void onScanError(ScanObj scanObj, int errorId) {
				if (threatManager != null) {
					threatManager.reportScanError(scanObj.getUri(), errorId);
				}
			}

			@Override
			public void onThreatDetected(ScanResult2 result) {
			}

		};
	}

	/**
	 * Returns false for an empty URI or a null set. The lock is reentrant, so handleRemovingThreat
	 * can call this while already holding it.
	 */
	private boolean isWaitingThreat(String uri) {
		if (!TextUtils.isEmpty(uri)) {
			synchronized (waitingThreatsLock) {
				if (waitingThreats != null) {
					return waitingThreats.contains(uri);
				}
			}
		}

		return false;
	}

	/**
	 * Lists the package names of installed applications, skipping system apps and names under the
	 * three prefixes in isOwnPackage. A missing package manager or a failure of the whole query
	 * gives an empty list. A failure on a single entry skips only that entry.
	 */
	private List<String> getInstalledPackages() {
		List<String> pkglist;
		if (context.getPackageManager() == null) {
			if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
				LogFacade.debug("VSMGlobalObserver", "package manager is null");
			}

			pkglist = new ArrayList<String>();
		} else {
			try {
				pkglist = new ArrayList<String>();
				PackageManager pm = context.getPackageManager();
				// Flag value 0 requests the plain application list with no extra metadata.
				List<ApplicationInfo> packages = pm.getInstalledApplications(0);
				if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
					LogFacade.debug("VSMGlobalObserver",
							"the installed package size is !"
									+ packages.size());
				}
				for (int i = 0; i < packages.size(); i++) {
					ApplicationInfo packageInfo = packages.get(i);
					if (packageInfo != null) {
						try {
							if (isOwnPackage(packageInfo.packageName)
									|| isSystemApp(packageInfo)) {
								continue;
							}
							pkglist.add(packageInfo.packageName);
						} catch (Exception e) {
							if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
								LogFacade.verbose("VSMGlobalObserver", "exception happened!", e);
							}
						}
					}
				}
			} catch (Exception ex) {
				if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
					LogFacade.verbose("VSMGlobalObserver", "exception happened!", ex);
				}
				pkglist = new ArrayList<String>();
			}
		}

		return pkglist;
	}

	/**
	 * Attaches each listener to its SDK service, skipping services the registry does not return.
	 * It then reads the two cached settings before subscribing to config changes. The PUP filter
	 * is not applied here; only onSettingChanged adds or removes it.
	 */
	public void register() {
		if (started)
			return;

		ThreatManager2 threatManager = (ThreatManager2) SdkRegistry
				.getInstance(context).getService("sdk:ThreatMgr");
		if (threatManager != null) {
			threatManager.registerListener(threatListener);
		}

		McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr) SdkRegistry.getInstance(context).getService(
				"sdk:McsUpdateMgr");
		if (mcsUpdateMgr != null) {
			mcsUpdateMgr.registerListener(updateListener);
		}

		DeviceScanManager deviceScanManager = (DeviceScanManager) SdkRegistry
				.getInstance(context).getService("sdk:DeviceScanMgr");
		if (deviceScanManager != null) {
			deviceScanManager.registerListener(deviceScanListener);
		}

		RealtimeScanManager realtimeScanManager = (RealtimeScanManager) SdkRegistry
				.getInstance(context).getService("sdk:RealtimeScanMgr");
		if (realtimeScanManager != null) {
			realtimeScanManager.registerListener(realtimeScanListener);
		}

		scanAction = ConfigManager2.getInstance(context).getInt("SETTINGS",
				"ScanAction", 0);
		pupScan = ConfigManager2.getInstance(context).getBoolean("SETTINGS", "PupScan",
				true);

		ConfigManager2.getInstance(context).registerListener(this);

		started = true;
	}

	/**
	 * Checks and removes the URI under one hold of waitingThreatsLock, so a waiting threat raises
	 * the share trigger count by exactly one even if removals race. URIs not in the set change
	 * nothing but a log line.
	 */
	public void handleRemovingThreat(Threat threat) { 
		if (threat != null) { 
			String uri = threat.getUri(); 
			LogFacade.debug("Share_Trigger", "handleRemovingThreat, threat uri is: " + uri);
			synchronized(waitingThreatsLock) { 
				if (isWaitingThreat(uri)) { 
					LogFacade.debug("Share_Trigger", "handleRemovingThreat, increase trigger count for " + uri);
					removeWaitingThreat(uri); 
					ShareManager sm = ShareManager.getInstance(context); 
					sm.increaseTriggerCount2("vsm_share", 1L); 
				} else { 
					LogFacade.debug("Share_Trigger", "handleRemovingThreat, " + uri + " is not waiting to remove"); 
				} 
			} 
		} 
	}

	@Override
	public void onSettingChanged(String name, String value) {
		if (name.equals("ScanAction") || name.equals("PupScan")) {
			scanAction = ConfigManager2.getInstance(context).getInt(
					"SETTINGS", "ScanAction", 0);
			pupScan = ConfigManager2.getInstance(context).getBoolean("SETTINGS", "PupScan",
					true);
			ThreatManager2 threatManager = (ThreatManager2) SdkRegistry
					.getInstance(context).getService("sdk:ThreatMgr");
			if (threatManager != null) {
				if (pupScan)
					threatManager.removeFilter(PupThreatFilter.getFilterName());
				else
					threatManager.addFilter(new PupThreatFilter());
			}
		}
	}

	/**
	 * True when the FLAG_SYSTEM bit is set, which covers both preinstalled and updated system
	 * apps.
	 */
	boolean isSystemApp(ApplicationInfo packageInfo) {
		return (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Matches by prefix only; a null or empty name is never treated as own.
	 */
	boolean isOwnPackage(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			return packageName.startsWith("com.zenrivio")
					|| packageName.startsWith("com.quavevex")
					|| packageName.startsWith("com.intel");
		}
		return false;
	}

	/**
	 * Mirrors register, detaching each listener from the services that can be found. The cached
	 * scanAction and pupScan values are left as they are.
	 */
	public void unregister() {
		if (started == false)
			return;

		ThreatManager2 threatManager = (ThreatManager2) SdkRegistry
				.getInstance(context).getService("sdk:ThreatMgr");
		if (threatManager != null) {
			threatManager.unregisterListener(threatListener);
		}

		McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr) SdkRegistry.getInstance(context).getService(
				"sdk:McsUpdateMgr");
		if (mcsUpdateMgr != null) {
			mcsUpdateMgr.unregisterListener(updateListener);
		}

		DeviceScanManager deviceScanManager = (DeviceScanManager) SdkRegistry
				.getInstance(context).getService("sdk:DeviceScanMgr");
		if (deviceScanManager != null) {
			deviceScanManager.unregisterListener(deviceScanListener);
		}

		RealtimeScanManager realtimeScanManager = (RealtimeScanManager) SdkRegistry
				.getInstance(context).getService("sdk:RealtimeScanMgr");
		if (realtimeScanManager != null) {
			realtimeScanManager.unregisterListener(realtimeScanListener);
		}

		ConfigManager2.getInstance(context).unregisterListener(this);

		started = false;
	}

	/**
	 * Returns false for an empty URI or one already in the set, since HashSet.add reports
	 * duplicates that way. The set is recreated if it was ever null.
	 */
	public boolean addWaitingThreat(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return false;
		}

		synchronized (waitingThreatsLock) {
			if (waitingThreats == null) {
				waitingThreats = new HashSet<String>();
			}

			if (LogFacade.isLoggable("Share_Trigger", Log.DEBUG)) {
				LogFacade.debug("Share_Trigger", "add waiting threat: " + uri);
			}

			return waitingThreats.add(uri);
		}
	}

	/**
	 * Read under scanCountLock so callers see the latest count written by the scan threads.
	 */
	public int getRemovedThreatCount() {
		synchronized (scanCountLock) {
			return removedThreatCount;
		}
	}

	/**
	 * Returns true only if the URI was present; a null set gives false.
	 */
	public boolean removeWaitingThreat(String uri) {
		synchronized (waitingThreatsLock) {
			if (waitingThreats == null) {
				return false;
			}

			if (LogFacade.isLoggable("Share_Trigger", Log.DEBUG)) {
				LogFacade.debug("Share_Trigger", "remove waiting threat: "
						+ uri);
			}

			return waitingThreats.remove(uri);
		}
	}

	/**
	 * Logging VSM Report and Notify individual update result.
	 * 
	 * This is called whenever each update process is done
	 * @param event
	 *            update event
	 * @param newVer
	 *            latest McsVersion value
	 * @param oldVer
	 *            previous McsVersion value
	 */
	private void notifyUpdateResult(McsUpdateMgr.UpdateEvent event, String newVer,
			String oldVer) {
		// Label stays "unknown" unless the request is an UpdateHelper.UpdateRequest; an unknown
		// label writes no log and shows no notification.
		String label = "unknown";
		String msg = null;
		int priority = 0;

		if (event.getRequest() instanceof UpdateHelper.UpdateRequest) {
			UpdateHelper.UpdateRequest mcsEvent = (UpdateHelper.UpdateRequest) event.getRequest();
			label = mcsEvent.label;
		}

		ConfigManager2 cfgMgr = ConfigManager2.getInstance(context); // Global Config
															// Manager

		McsUpdateMgr.Status status = event.getStatus();

		// The first-update flag is set for any status, including failure and cancel, once an
		// initial update finishes.
		if (label.equals("UpdateInitial")) {
			cfgMgr.setValue("APP", "FirstUpdateComplete", Boolean.toString(true));
		}

		Context context = this.context;
		
		// LastCheckDate records only successful runs.
		if (status == McsUpdateMgr.Status.Succeeded) {
			cfgMgr.setValue("UPDATE", "LastCheckDate",
				String.valueOf(System.currentTimeMillis()));
		}

		// A changed version always stamps LastUpdateDate. An unchanged version after success
		// stamps it only when the stored date is missing, "0" or the fixed literal compared here.
		// That way a no-change check does not move an existing real date. Either stamp notifies
		// ConfigUtils.
		if (newVer != null && oldVer != null) {
			if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
				LogFacade.debug("VSMGlobalObserver", "trigger: " + label + ". oldVer: " + oldVer
						+ ", newVer: " + newVer);
			}
			if (!newVer.equals(oldVer)) {
				cfgMgr.setValue("UPDATE", "LastUpdateDate", String.valueOf(System.currentTimeMillis()));
				ConfigUtils.onUpdateDateChanged(context);
			}
			else if (status == McsUpdateMgr.Status.Succeeded) {
				String lastupdate = ConfigManager2.getInstance(context).getString("UPDATE", "LastUpdateDate");

				if (lastupdate == null || lastupdate.equals("1318818380000") || lastupdate.equals("0")) {
					cfgMgr.setValue("UPDATE", "LastUpdateDate", String.valueOf(System.currentTimeMillis()));
					ConfigUtils.onUpdateDateChanged(context);
				}
			}
		}

		// Post Notification & Logging
		int notifyID = ResourceIds.integer.vsm_ntf_priority_update_finished;
		// One priority, taken from resources, is used for every finish notification, whatever the
		// outcome.
		priority = context.getResources().getInteger(notifyID);

		// On success, scheduled and initial updates set a notification message, while manual and
		// remote updates only write the log. Each case picks the "new package" or "no new package"
		// string by comparing the two versions.
		if (McsUpdateMgr.Status.Succeeded == status) {
			if ("UpdateSchedule".equals(label)) {
				if (oldVer.equals(newVer)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
				} else {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_completed_new_pacakge,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_schedule_update_completed_new_pacakge,
									newVer);
				}
			} else if ("UpdateManual".equals(label)
					|| "UpdateRemote".equals(label)) {
				if (oldVer.equals(newVer)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_manual_update_completed_no_new_pacakge);
				} else {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_manual_update_completed_new_pacakge,
							newVer);
				}
			} else if ("UpdateInitial".equals(label)) {
				if (oldVer.equals(newVer)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
				} else {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_completed_new_pacakge,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_initial_update_completed_new_pacakge,
									newVer);
				}
			}
		} else if (McsUpdateMgr.Status.Canceled == status) {
			if (event.hasNewVersion()) {
				if ("UpdateSchedule".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_canceled_new,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_schedule_update_canceled_new,
									newVer);
				} else if ("UpdateManual".equals(label)
						|| "UpdateRemote".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_update_result_canceled_new,
							newVer);
				} else if ("UpdateInitial".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_canceled_new,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_initial_update_canceled_new,
									newVer);
				}
			} else {
				if ("UpdateSchedule".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_canceled);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_schedule_update_canceled);
				} else if ("UpdateManual".equals(label)
						|| "UpdateRemote".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_update_result_canceled);
				} else if ("UpdateInitial".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_canceled);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_initial_update_canceled);
				}
			}
		} else {
			if (event.hasNewVersion()) {
				if ("UpdateSchedule".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_failed_new,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_schedule_update_failed_new,
									newVer);
				} else if ("UpdateManual".equals(label)
						|| "UpdateRemote".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_update_result_failed_new,
							newVer);
				} else if ("UpdateInitial".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_failed_new,
							newVer);
					msg = context
							.getString(
									ResourceIds.string.vsm_str_log_record_initial_update_failed_new,
									newVer);
				}
			} else {
				if ("UpdateSchedule".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_schedule_update_failed);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_schedule_update_failed);
				} else if ("UpdateManual".equals(label)
						|| "UpdateRemote".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_update_result_failed);
				} else if ("UpdateInitial".equals(label)) {
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_initial_update_failed);
					msg = context
							.getString(ResourceIds.string.vsm_str_log_record_initial_update_failed);
				}
			}
		}

		// Only branches that set msg post a notification, so manual and remote updates stay silent
		// in the status bar.
		if (msg != null)
			ThreatNotifier.showNotification(this.context, priority, msg);
	}

	/**
	 * Writes the start log for scheduled, manual, remote and initial updates, but notifies only
	 * for scheduled and initial ones. Other labels do nothing.
	 */
	private void logUpdateStart(McsUpdateMgr.UpdateEvent event) {
		String label = "unknown";
		String msg = null;
		int priority = context.getResources().getInteger(
				ResourceIds.integer.vsm_ntf_priority_update_started);

		if (event.getRequest() instanceof UpdateHelper.UpdateRequest) {
			UpdateHelper.UpdateRequest mcsEvent = (UpdateHelper.UpdateRequest) event.getRequest();
			label = mcsEvent.label;
		}

		if (label.equals("UpdateSchedule")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_schedule_update_started);
			msg = context
					.getString(ResourceIds.string.vsm_str_log_record_schedule_update_started);
		} else if (label.equals("UpdateManual")
				|| label.equals("UpdateRemote")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_manual_update_started);
		} else if (label.equals("UpdateInitial")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_initial_update_started);
			msg = context
					.getString(ResourceIds.string.vsm_str_log_record_initial_update_started);
		}

		if (msg != null)
			ThreatNotifier.showNotification(context, priority, msg);
	}

	/**
	 * VSM Report Cloud look up Failed
	 * 
	 * @param cloudAppScanFailCode
	 *            Failed code.
	 * @param networkType
	 *            Network type which was being used when cloud process is
	 *            working.
	 */
	private void reportCloudLookupFailed(String cloudAppScanFailCode,
			String networkType) {
		LogFacade.debug("REPORT", "into reportEventCloudLookUpFailed");
		ReportSink reporter = new ReportManagerDelegate(context);
		// Every report method builds a new ReportManagerDelegate and sends nothing when
		// isAvailable3 is false.
		if (reporter.isAvailable3()) {
			Report report = ReportBuilder.createReport("event");

			report.putField("event", "ops_mc_lookup_failed");
			report.putField("feature", "Operations");
			report.putField("category", "Operations");
			report.putField("action", "MC Lookup Failed");
			report.putField("interactive", String.valueOf(false));
			report.putField("userInitiated", String.valueOf(true));
			report.putField("desired", String.valueOf(false));

			if (cloudAppScanFailCode != null)
				report.putField("label", cloudAppScanFailCode);
			if (networkType != null)
				report.putField("&cd36", networkType);
			reporter.report2(report);
		}

	}

	/**
	 * VSM Report DAT Update Failed.
	 * 
	 * @param updateProfile
	 *            Update profile which is used for updating operation.
	 * @param oldDatVer
	 *            Old DAT version which was updated before updating operation
	 *            starts.
	 * @param networkType
	 *            Network type which was being used when updating process is
	 *            working.
	 */
	private void reportUpdateFailed(UpdateProfile updateProfile,
			String oldDatVer, String networkType) {
		LogFacade.debug("REPORT", "reportEventUpdateFailed");
		ReportSink reporter = new ReportManagerDelegate(context);
		if (reporter.isAvailable3()) {
			Report report = ReportBuilder.createReport("event");

			report.putField("event", "ops_dat_update_failed");
			report.putField("feature", "Operations");
			report.putField("category", "Operations");
			report.putField("action", "DAT Update Failed");

			String label = "";

			if (networkType != null && "No NetWork".equals(networkType)) {
				label = "No NetWork";
			} else {
				switch (updateProfile.getUpdateStatus()) {
				case 1: {
					label = "<MCS Error + " + 1 + ">";
					break;
				}
				case 2: {
					label = "<MCS Error + " + 2 + ">";
					break;
				}
				case -1: {
					label = "<MCS Error + " + -1 + ">";
					break;
				}
				case -2: {
					label = "<MCS Error + " + -2 + ">";
					break;
				}
				case -3: {
					label = "<MCS Error + " + -3 + ">";
					break;
				}
				case -4: {
					label = "<MCS Error + " + -4 + ">";
					break;
				}
				}
			}

			report.putField("label", label);

			// &cd33 and &cd35 come from the profile, &cd34 from the separate type 2 profile seen
			// earlier, and &cd36 is the network type taken at update start.
			report.putField("&cd33", updateProfile.getOldVer());
			report.putField("&cd34", oldDatVer);
			report.putField("&cd35", updateProfile.getNewVer());
			report.putField("&cd36", networkType);

			report.putField("interactive", String.valueOf(false));
			report.putField("userInitiated", String.valueOf(true));
			report.putField("desired", String.valueOf(false));

			reporter.report2(report);
		}

	}

	/**
	 * VSM Report Application Update is started.
	 * 
	 * @param event
	 *            Update event which is used to start the operation.
	 * @param networkType
	 *            Network type which was being used when updating is started.
	 */
	private void reportUpdateStarted(McsUpdateMgr.UpdateEvent event, String networkType) {
		LogFacade.debug("VSMGlobalObserver", "reportEventUpdateStarted");
		ReportSink reporter = new ReportManagerDelegate(context);

		if (reporter.isAvailable3()) {
			McsScanEngine mcsScan = null;
			Report report = ReportBuilder.createReport("event");
			report.putField("event", "security_scan_dat_update_started");
			report.putField("feature", "Security");

			String triggerLabel = "unknown";

			if (event.getRequest() instanceof UpdateHelper.UpdateRequest) {
				UpdateHelper.UpdateRequest mcsEvent = (UpdateHelper.UpdateRequest) event.getRequest();
				triggerLabel = mcsEvent.label;
			}

			if (triggerLabel.equals("UpdateSchedule")) {
				report.putField("trigger", "Scheduled Update");
			} else if (triggerLabel.equals("UpdateManual")
					|| triggerLabel.equals("UpdateRemote")) {
				report.putField("trigger", "In-App Manual Update");
			} else if (triggerLabel.equals("UpdateInitial")) {
				report.putField("trigger", "Initial Scan Update");
			} else { // Widget
				report.putField("trigger", "Widget Manual Scan Update");
			}

			report.putField("category", "Security Scan");
			report.putField("action", "DAT Update Started");

			mcsScan = McsScanEngine.getInstance();

			if (mcsScan != null) {
				String curDatVer = mcsScan.getSdbVersion();
				String mcsVer = mcsScan.getMcsVersion();
				report.putField("&cd33", curDatVer);
				report.putField("&cd34", mcsVer);
			}

			report.putField("&cd36", networkType);

			reporter.report2(report);
		}
	}

	/**
	 * VSM Report Application Update is completed.
	 * 
	 * @param event
	 *            Update event which is used to complete the operation.
	 * @param updateProfile
	 *            Update profile which was set for updating operation.
	 * @param oldDatVer
	 *            Old DAT version which was updated before updating operation
	 *            starts.
	 * @param timing
	 *            Timing Value about length of operation's life.
	 * @param networkType
	 *            Network type which was being used when updating process is
	 *            working.
	 */
	private void reportUpdateComplete(McsUpdateMgr.UpdateEvent event,
			UpdateProfile updateProfile, String oldDatVer, long timing,
			String networkType) {
		ReportSink reporter = null;
		Report report = null;
		McsScanEngine mcsScan = null;

		reporter = new ReportManagerDelegate(context);

		if (reporter.isAvailable3()) {

			report = ReportBuilder.createReport("timing");
			report.putField("event", "security_scan_dat_update_complete");
			report.putField("feature", "Security");
			report.putField("category", "Security Scan");
			report.putField("action", "DAT Update Complete");

			String triggerLabel = "unknown";

			if (event.getRequest() instanceof UpdateHelper.UpdateRequest) {
				UpdateHelper.UpdateRequest mcsEvent = (UpdateHelper.UpdateRequest) event.getRequest();
				triggerLabel = mcsEvent.label;
			}

			if (triggerLabel.equals("UpdateSchedule")) {
				report.putField("label", "Scheduled Update");
			} else if (triggerLabel.equals("UpdateManual")
					|| triggerLabel.equals("UpdateRemote")) {
				report.putField("label", "In-App Manual Update");
			} else if (triggerLabel.equals("UpdateInitial")) {
				report.putField("label", "Initial Scan Update");
			} else { // Widget
				report.putField("label", "Widget Manual Scan Update");
			}

			report.putField("time", String.valueOf(timing));

			report.putField("&cd33", updateProfile.getOldVer());
			report.putField("&cd34", oldDatVer);

			mcsScan = McsScanEngine.getInstance();
			if (mcsScan != null)
				report.putField("&cd35", mcsScan.getSdbVersion());

			report.putField("&cd36", networkType);

			reporter.report2(report);

			report = ReportBuilder.createReport("event");
			report.putField("event", "security_scan_dat_update_complete");
			report.putField("feature", "Security");
			report.putField("category", "Security Scan");
			report.putField("action", "DAT Update Complete");
			report.putField("value", String.valueOf(timing));

			report.putField("&cd33", updateProfile.getOldVer());
			report.putField("&cd34", oldDatVer);

			if (mcsScan != null)
				report.putField("&cd35", mcsScan.getSdbVersion());

			report.putField("&cd36", networkType);

			reporter.report2(report);
		}
	}

	/**
	 * VSM Report ODS Scan Start
	 * 
	 * @param scanTarget
	 *            Scan target which needs the process.
	 */
	private void reportOdsScanStart(ScanTarget scanTarget) {
		Report report = null;
		ReportSink reporter = null;
		String screen = null;
		String trigger = null;
		String label = "";
		String scanLabel = null;
		String interactive = null;
		String userInitiated = null;
		String desired = null;
		String oasSwitch = null;
		String ossSwitch = null;
		String filesScan = null;

		reporter = new ReportManagerDelegate(context);
		if (reporter.isAvailable3() == true && context != null) {
			if (scanTarget instanceof ScanJob) {
				ScanJob job = (ScanJob) scanTarget;
				ConfigManager2 cfgMgr = null;
				label = job.label;
				if (TextUtils.isEmpty(label)) {
				} else if (label.equals("DeviceScanInitial")) {
					cfgMgr = ConfigManager2.getInstance(context);
					oasSwitch = cfgMgr.getBoolean("SETTINGS", "OasSwitch",
							false) == true ? "Enabled" : "Disabled";
					ossSwitch = cfgMgr.getBoolean("SETTINGS", "OssSwitch",
							false) == true ? "Enabled" : "Disabled";
					filesScan = cfgMgr.getBoolean("SETTINGS", "FilesScan",
							false) == true ? "Enabled" : "Disabled";

					interactive = "true";
					desired = null;
					userInitiated = null;
					report = ReportBuilder.createReport("event");
					report.putField("event", "security_scan_initial");
					report.putField("&cd21", oasSwitch);
					report.putField("&cd22", ossSwitch);
					report.putField("&cd23", filesScan);
					screen = "Application - Main Screen";
					scanLabel = "Initial Scan";
				} else if (label.equals("DeviceScanSchedule")) {

					cfgMgr = ConfigManager2.getInstance(context);
					// OssType defaults to 2 when unset; only 1 is reported as "Delayed", every
					// other value as "Immediate".
					int type = cfgMgr.getInt("SETTINGS", "OssType", 2);

					if (type == 1) {
						trigger = "Delayed";
					} else {
						trigger = "Immediate";
					}

					cfgMgr = ConfigManager2.getInstance(context);
					oasSwitch = cfgMgr.getBoolean("SETTINGS", "OasSwitch",
							false) == true ? "Enabled" : "Disabled";
					ossSwitch = cfgMgr.getBoolean("SETTINGS", "OssSwitch",
							false) == true ? "Enabled" : "Disabled";
					filesScan = cfgMgr.getBoolean("SETTINGS", "FilesScan",
							false) == true ? "Enabled" : "Disabled";
					scanLabel = "Scheduled Scan";
					report = ReportBuilder.createReport("event");
					report.putField("event", "security_scan_scheduled");
					report.putField("&cd21", oasSwitch);
					report.putField("&cd23", filesScan);
					report.putField("&cd22", ossSwitch);
				} else if (label.equals("DeviceScanWidget")) {

					cfgMgr = ConfigManager2.getInstance(context);
					oasSwitch = cfgMgr.getBoolean("SETTINGS", "OasSwitch",
							false) == true ? "Enabled" : "Disabled";
					ossSwitch = cfgMgr.getBoolean("SETTINGS", "OssSwitch",
							false) == true ? "Enabled" : "Disabled";
					filesScan = cfgMgr.getBoolean("SETTINGS", "FilesScan",
							false) == true ? "Enabled" : "Disabled";
					desired = "true";
					userInitiated = "true";
					interactive = "true";
					report = ReportBuilder.createReport("event");
					report.putField("event", "security_scan_widget");
					report.putField("&cd21", oasSwitch);
					report.putField("&cd22", ossSwitch);
					report.putField("&cd23", filesScan);
					screen = "Widget - Green State";
					scanLabel = "Widget - Scan Now";
				}
			}

			// report is still null for labels outside the three handled cases, which skips
			// sending.
			if (report != null) {
				report.putField("category", "Security Scan");
				report.putField("action", "Scan Initiated");
				report.putField("feature", "Security");

				if (screen != null)
					report.putField("screen", screen);

				if (trigger != null)
					report.putField("trigger", trigger);

				if (scanLabel != null)
					report.putField("label", scanLabel);

				if (interactive != null) {
					report.putField("interactive", interactive);
				}

				if (interactive != null) {
					report.putField("userInitiated", userInitiated);
				}

				if (interactive != null) {
					report.putField("desired", desired);
				}

				reporter.report2(report);
				LogFacade.debug("REPORT", "reportEventOdsScanStart for "
						+ label);
			}
		}
	}

	/**
	 * VSM Report Application ODS Scan Completed and Detection (Success,
	 * Failed and Canceled)
	 * 
	 * @param target
	 *            Scan target which needs the process.
	 * @param scanResults
	 *            Scan results which was detected.
	 */
	private void reportDetectedThreats(ScanTarget target,
			List<ScanResult2> scanResults) {
		ReportSink reporter = null;
		String label = null;

		reporter = new ReportManagerDelegate(context);
		if (reporter.isAvailable3() == false) {
			return;
		}

		if (target instanceof ScanJob) {
			ScanJob job = (ScanJob) target;
			String jobLabel = job.label;
			if (TextUtils.isEmpty(jobLabel)) {
			} else if (jobLabel.equals("DeviceScanInitial")) {
				label = "Initial Scan";
			} else if (jobLabel.equals("DeviceScanManual")) {
				label = "In-App Manual Scan";
			} else if (jobLabel.equals("DeviceScanSchedule")) {
				label = "Scheduled Scan";
			} else if (jobLabel.equals("DeviceScanWidget")) {
				label = "Widget Manual Scan";
			}

		}

		if (context != null)
			reportMalwareDetected(context, label,scanResults);
	}

	/**
	 * VSM Report Application ODS Scan Completed
	 * 
	 * @param target
	 *            Scan target which needs the process.
	 * @param timing
	 *            Scan duration.
	 */
	private void reportScanTiming(ScanTarget target, long timing) {
		String label = null;

		label = getScanTypeLabel(target);

		reportScanComplete(label, timing);
	}

	/**
	 * VSM Report Application ODS Scan Completed and Summary
	 * 
	 * @param target
	 *            Scan target which needs the process.
	 * @param timing
	 *            Scan duration.
	 * @param result
	 *            Scan result information.
	 * @param isDeltaScan
	 *            Delta Scan.
	 * @param networkType
	 *            Network connection type.
	 */
	private void reportScanSummaryFor(ScanTarget target, long timing,
			int result, boolean isDeltaScan, String networkType) {

		String label = null;

		label = getScanTypeLabel(target);

		if (result != 4) {
			reportScanSummary(label, timing, isDeltaScan, networkType);
		}
	}

	/**
	 * Same label mapping as in reportDetectedThreats; returns null for non-ScanJob targets, empty
	 * labels and labels outside the four handled ones.
	 */
	private String getScanTypeLabel(ScanTarget target) {
		String label = null;
		ScanJob job;
		if (target instanceof ScanJob) {
			job = (ScanJob) target;
			String jobLabel = job.label;
			if (TextUtils.isEmpty(jobLabel)) {
			} else if (jobLabel.equals("DeviceScanInitial")) {
				label = "Initial Scan";
			} else if (jobLabel.equals("DeviceScanManual")) {
				label = "In-App Manual Scan";
			} else if (jobLabel.equals("DeviceScanSchedule")) {
				label = "Scheduled Scan";
			} else if (jobLabel.equals("DeviceScanWidget")) {
				label = "Widget Manual Scan";
			}
		}
		return label;
	}

	/**
	 * Sends a timing report and an event report that share label, duration and the three switch
	 * states; the two differ only in carrying the duration as "time" or as "value".
	 */
	private void reportScanComplete(String label, long timing) {
		ReportSink reporter;
		Report report;
		reporter = new ReportManagerDelegate(context);
		if (reporter.isAvailable3()) {
			report = ReportBuilder.createReport("timing");
			report.putField("event", "security_scan_complete");
			report.putField("feature", "Security");
			report.putField("category", "Security Scan");
			report.putField("action", "Scan Complete");
			report.putField("label", label);
			report.putField("time", String.valueOf(timing));
			boolean oasSwitchFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "OasSwitch", false);
			boolean ossSwitchFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "OssSwitch", false);
			boolean filesScanFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "FilesScan", false);
			String oasSwitch = oasSwitchFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd21", oasSwitch);
			String ossSwitch = ossSwitchFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd22", ossSwitch);
			String filesScan = filesScanFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd23", filesScan);
			reporter.report2(report);

			LogFacade.debug("REPORT", "reportTimingScanComplete: " + timing);

			report = ReportBuilder.createReport("event");
			report.putField("event", "security_scan_complete");
			report.putField("feature", "Security");
			report.putField("category", "Security Scan");
			report.putField("action", "Scan Complete");
			report.putField("label", label);
			report.putField("value", String.valueOf(timing));
			report.putField("&cd21", oasSwitch);
			report.putField("&cd22", ossSwitch);
			report.putField("&cd23", filesScan);
			reporter.report2(report);
		}
	}

	/**
	 * Builds one summary event with the duration in seconds, the delta flag, the package bucket or
	 * "1" for real-time scans, and the duration bucket. Engine versions and network type are
	 * attached when available.
	 */
	private void reportScanSummary(String label, long timing,
			boolean isDeltaScan, String networkType) {
		ReportSink reporter;
		Report report;
		McsScanEngine mcsScan = null;
		reporter = new ReportManagerDelegate(context);
		if (reporter.isAvailable3()) {
			report = ReportBuilder.createReport("event");

			report.putField("event", "security_scan_summary");
			report.putField("feature", "Security");
			report.putField("category", "Security Scan");
			report.putField("action", "Scan summary");
			report.putField("label", label);
			// The cast applies before the division, so a duration of 47,300 ms becomes 47.
			// getScanIntervalBucket then maps 47 to "60".
			report.putField("value", String.valueOf((int) timing / 1000));
			boolean oasSwitchFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "OasSwitch", false);
			boolean ossSwitchFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "OssSwitch", false);
			boolean filesScanFlag = ConfigManager2.getInstance(context)
					.getBoolean("SETTINGS", "FilesScan", true);
			String oasSwitch = oasSwitchFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd21", oasSwitch);
			String ossSwitch = ossSwitchFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd22", ossSwitch);
			String filesScan = filesScanFlag == true ? "Enabled" : "Disabled";
			report.putField("&cd23", filesScan);

			if (isDeltaScan)
				report.putField("&cd30", ("Delta"));
			else
				report.putField("&cd30", ("Not Delta"));

			// Real-time scans cover one object, so the count field is fixed to "1" instead of the
			// installed package bucket.
			if ("Real-Time Scan".equals(label)) {
				report.putField("&cd31", ("1"));
			} else {
				report.putField("&cd31", packageCountBucket);
			}

			report.putField("&cd32",
					getScanIntervalBucket((int) timing / 1000));

			mcsScan = McsScanEngine.getInstance();
			if (mcsScan != null) {
				String datVer = mcsScan.getSdbVersion();
				String mcsVer = mcsScan.getMcsVersion();
				report.putField("&cd33", datVer);
				report.putField("&cd34", mcsVer);
			}

			// An empty or null network type omits &cd36 rather than sending an empty field.
			if (!TextUtils.isEmpty(networkType)) {
				report.putField("&cd36", networkType);
			}

			reporter.report2(report);
		}

	}

	/**
	 * VSM Report Real Time Scan Completed and Summary
	 * 
	 * @param timing
	 *            timing duration real time scan.
	 * @param networkType
	 *            type of network currently using.
	 */
	private void reportRealTimeScanTiming(long timing, String networkType) {
		// Real-time scans send both the completion and the summary reports under one fixed label
		// and are always marked not delta.
		String label = "Real-Time Scan";

		reportScanComplete(label, timing);

		reportScanSummary(label, timing, false, networkType);
	}

	/**
	 * VSM Report Real Time Scan detections
	 * 
	 * @param scanResults
	 *            Scan results which were detected.
	 */
	private void reportRealTimeDetections(List<ScanResult2> scanResults) {
		// Unlike device scans, detections here always carry a non-null label, so every report
		// includes the trigger field.
		String label = "Real-Time Scan";

		if (context != null) {
			reportMalwareDetected(context, label,scanResults);
		}

	}

	/**
	 * Sends one report per scan result. Only the first threat of each result supplies &cd26 and
	 * &cd27, so every result must hold at least one threat. Application results add the app name,
	 * store source and package name.
	 */
	private void reportMalwareDetected(Context context, String label, List<ScanResult2> scanResultListlist) {
		final ReportSink reporter = new ReportManagerDelegate(context);
		if(!reporter.isAvailable3())
			return;

		for (ScanResult2 scanResult2 : scanResultListlist) {
			final Report report = ReportBuilder.createReport("event");
			report.putField("event", "security_scan_malware_detected");
			report.putField("category", "Security Scan");
			report.putField("action", "Malware Detected");
			report.putField("feature", "Security");
			if (!TextUtils.isEmpty(label))
				report.putField("trigger", label);
			report.putField("interactive", "false");

			String customLabel = null;
			if (scanResult2.getScanObj() instanceof ThreatScanObj) {
				customLabel = "Application";
				String pkg = scanResult2.getScanObj().getPackageName();
				String appName = AppInfoHelper.getAppName(context, pkg);
				String store = AppInfoHelper.getStoreSource(context, pkg);

				report.putField("&cd13", appName);
				report.putField("&cd14", store);
				report.putField("&cd15", pkg);
			} else if (scanResult2.getScanObj() instanceof FileScanObj) {
				customLabel = "File";
			} else if (scanResult2.getScanObj() instanceof MessageScanObj) {
				customLabel = "Message";
			}

			report.putField("&cd26", scanResult2.getThreats()[0].getName());
			report.putField("&cd27", scanResult2.getThreats()[0].getType().toString());

			if (null != customLabel)
				report.putField("label", customLabel);
			reporter.report2(report);
			LogFacade.debug("REPORT", "reportEventMalwareDetected.");
		}
	}

	/**
	 * Reports a real-time scan start with a content label derived from the trigger action:
	 * application, file or message. Unknown actions omit the trigger field. The switch states are
	 * read through this.context even though a context argument is given.
	 */
	private void reportRealTimeScan(Context context, final String trigger) {
		String label = null;
		String triggerValue = null;

		final ReportSink reporter = new ReportManagerDelegate(context);
		if (!reporter.isAvailable3())
			return;

		final Report report = ReportBuilder.createReport("event");
		report.putField("event", "security_scan_real_time");
		report.putField("category", "Security Scan");
		report.putField("feature", "Security");
		report.putField("action", "Scan Initiated");
		report.putField("label", "Real Time Scan");

		if (trigger.equals("OasScanApp")) {
			label = "Application";
		} else if (trigger.equals("OasScanFile")) {
			label = "File";
		} else if (trigger.equals("OasScanMsg")) {
			label = "Message";
		}

		if (null != label) {
			triggerValue = label;
			if (null != triggerValue)
				report.putField("trigger", triggerValue);
		}

		boolean ossSwitchFlag = ConfigManager2.getInstance(this.context).getBoolean(
				"SETTINGS", "OssSwitch", false);
		final boolean oasSwitchFlag = ConfigManager2.getInstance(this.context).getBoolean(
				"SETTINGS", "OasSwitch", false);
		boolean filesScanFlag = ConfigManager2.getInstance(this.context).getBoolean(
				"SETTINGS", "FilesScan", false);

		final String oasSwitch = oasSwitchFlag == true ? "Enabled"
				: "Disabled";

		report.putField("&cd21", oasSwitch);

		final String filesScan = filesScanFlag == true ? "Enabled"
				: "Disabled";
		report.putField("&cd23", filesScan);

		final String ossSwitch = ossSwitchFlag == true ? "Enabled"
				: "Disabled";

		report.putField("&cd22", ossSwitch);

		reporter.report2(report);
		LogFacade.debug("REPORT", "reportEventRealTimeScan:" + triggerValue);
	}

	/**
	 * Reports the removal and settles any waiting share trigger, then updates the threat
	 * notification. It is removed when the threat manager holds no threats, and refreshed
	 * otherwise.
	 */
	private void onThreatRemoved(Threat threat) {
		LogFacade.debug("VSMGlobalObserver", "A threat removed.");

		if (context != null) {
			reportMalwareRemoved(context, threat);
			handleRemovingThreat(threat);
		}

		ThreatManager2 threatManager = (ThreatManager2) SdkRegistry
				.getInstance(context).getService("sdk:ThreatMgr");
		if (threatManager != null) {
			if (threatManager.getThreatCount() <= 0) {
				ThreatNotifier.removeVirusNotification(context);
			} else {
				ThreatNotifier.showThreatNotification(context, true);
			}
		}
	}

	/**
	 * Maps the threat's content type to a report label, where SMS and MMS both count as "Message";
	 * only application threats carry app name, store and package fields.
	 */
	private void reportMalwareRemoved(Context context, Threat threat) {
		final ReportSink reporter = new ReportManagerDelegate(this.context);
		if (!reporter.isAvailable3())
			return;

		if (threat != null) {
			final Report report = ReportBuilder.createReport("event");
			report.putField("event", "security_scan_malware_removed");
			report.putField("category", "Security Scan");
			report.putField("action", "Malware Removed");
			report.putField("feature", "Security");
			report.putField("interactive", "true");
			report.putField("desired", "true");

			String label = null;

			if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
				label = "Application";
				String pkg = threat.getObjectName();
				String appName = AppInfoHelper.getAppName(context, pkg);
				String store = AppInfoHelper.getStoreSource(context, pkg);

				report.putField("&cd13", appName);
				report.putField("&cd14", store);
				report.putField("&cd15", pkg);
			} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
				label = "File";
			} else if (threat.getContentType().equals(ContentType.SMS.getTypeString())
					|| threat.getContentType().equals(ContentType.MMS.getTypeString())) {
				label = "Message";
			}

			report.putField("&cd26", threat.getName());
			report.putField("&cd27", threat.getType().toString());

			if (null != label)
				report.putField("label", label);

			reporter.report2(report);
			LogFacade.debug("REPORT", "reportEventMalwareRemoved");
		}

	}

	/**
	 * Only scheduled device scans pass true, which both bypasses the PUP drop in
	 * removeDetectedThreat and is handed to addThreat. When the result is neither deleted nor
	 * dropped, each of its threats is queued in the threat manager.
	 */
	private void handleScanThreat(ScanEvent scanEvent, ScanResult2 scanResult) {

		boolean isSchedule = false;
		if (scanEvent.getTarget() instanceof ScanJob) {
			isSchedule = "DeviceScanSchedule".equals(((ScanJob) scanEvent
					.getTarget()).label);
		}
		boolean removeNow = removeDetectedThreat(scanResult, isSchedule, false);

		if (!removeNow) {
			for (int i = 0; i < scanResult.getThreats().length; i++) {
				Threat threat = scanResult.getThreats()[i];
				ThreatManager2 threatMgr = (ThreatManager2) SdkRegistry.getInstance(
						context).getService("sdk:ThreatMgr");
				if (threatMgr != null) {
					threatMgr.addThreat(isSchedule, threat);
				}
			}
		}
	}

	/**
	 * Only manual, remote and scheduled scans write a failure log; other labels, and non-ScanJob
	 * targets labelled "unknown", leave no record.
	 */
	private void onDeviceScanFailed(ScanEvent event) {
		LogFacade.debug("VSMGlobalObserver", "Device scan failed.");

		String label = "unknown";

		if (event.getTarget() instanceof ScanJob) {
			label = ((ScanJob) event.getTarget()).label;
		}

		if (label.equals("DeviceScanManual")
				|| label.equals("DeviceScanRemote")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_scan_result_failed);
		} else if (label.equals("DeviceScanSchedule")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_schedule_scan_failed);
		}
	}

	/**
	 * Writes an infection log entry that depends on the content type: package, message attachment,
	 * message or file. An empty threat name is replaced by the empty-value string. The threat
	 * notification is then refreshed for every added threat.
	 */
	private void onThreatAdded(Threat threat) {
		String type = threat.getContentType();
		String name = threat.getName();

		if (TextUtils.isEmpty(name)) {
			name = context.getString(ResourceIds.string.vsm_str_empty_value);
		}

		if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
			LogFacade.debug("VSMGlobalObserver", type + " threat added.");
		}

		if (type.equals(ContentType.APP.getTypeString())) {
			LogRecorder.logScanInfectedPkg(context, threat.getObjectId(), name);
		} else if (type.equals(ContentType.SMS.getTypeString())
				|| type.equals(ContentType.MMS.getTypeString())) {
			if (MessageThreatUtils.isAttachment(context, threat)) {
				LogRecorder.logScanInfectedAttach(context,
						MessageThreatUtils.getMessageId(context, threat),
						MessageThreatUtils.getSender(context, threat),
						MessageThreatUtils.getSubject(context, threat),
								AttachmentUtils.getAttachmentName(threat));
			} else {
				LogRecorder.logScanInfectedMsg(context,
						MessageThreatUtils.getSender(context, threat),
						MessageThreatUtils.getSubject(context, threat), name);
			}
		} else if (type.equals(ContentType.FILE.getTypeString())) {
			LogRecorder.logScanInfectedFile(context, threat.getObjectId(), name);
		}

		ThreatNotifier.showThreatNotification(context, false);
	}

	/**
	 * Registers a fresh stop receiver for this scan before anything else, and resets the
	 * removed-threat counter. It then writes the start log and, for scheduled, initial, boot and
	 * insertion scans, posts a notification. A second start before the previous finish replaces
	 * the receiver reference.
	 */
	private void onDeviceScanStarted(ScanEvent event) {
		String label = "unknown";

		if (event.getTarget() instanceof ScanJob) {
			label = ((ScanJob) event.getTarget()).label;
		}
		
		// Listen for stop-scan requests while the scan runs.
		stopScanReceiver = new StopScanReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Customization.getInstance(context).getString(Customization.CustomizedString.ACTION_STOP_SCAN));
		// From API 33 on, a runtime receiver is registered as not exported, so only broadcasts
		// from this app can reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(stopScanReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(stopScanReceiver, intentFilter);
		}
		
		synchronized (scanCountLock) { 
			removedThreatCount = 0;
		}

		if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
			LogFacade.debug("VSMGlobalObserver", "Device scan started: "
					+ label);
		}

		int priority = context.getResources().getInteger(
				ResourceIds.integer.vsm_ntf_priority_scan_started);
		String msg = null;

		if (label.equals("DeviceScanManual")
				|| label.equals("DeviceScanRemote")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_manual_scan_started);
		} else if (label.equals("DeviceScanSchedule")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_schedule_scan_started);
			msg = context
					.getString(ResourceIds.string.vsm_str_log_record_schedule_scan_started);
		} else if (label.equals("DeviceScanInitial")) {
			LogRecorder.writeLog(context,
					ResourceIds.string.vsm_str_log_record_initial_scan_started);
			msg = context.getString(ResourceIds.string.vsm_str_log_record_initial_scan_started);
			// Initial scans move the init-scan flag to 1 at start; onDeviceScanFinished moves it
			// to 3 on result 6 or 2 on result 4.
			InitScanManager.getInstance(context).advanceScanFlag(1);
		} else if (label.equals("OasScanBoot")) {
			try {
				// Boot and insertion scans take the first path of the first enumerator, cast to
				// FileEnumerator. Any failure in that chain, such as no enumerators or another
				// enumerator type, is logged and no message is shown.
				List<String> paths = ((FileEnumerator) event.getTarget().enumerators.get(0)).getPaths();
				if (paths != null && paths.size() > 0) {
					String path = paths.get(0);
					if (path != null) {
						LogRecorder.writeLog(context,
								ResourceIds.string.vsm_str_log_record_on_boot_scan_started, path);
						msg = context.getString(ResourceIds.string.vsm_str_log_record_on_boot_scan_started, path);
					}
				}

			} catch (Exception ex) {
				LogFacade.verbose("VSMGlobalObserver",
						"mOdsObserver OAS_SCAN_BOOT exception: ", ex);
			}

		} else if (label.equals("OasScanInsertion")) {
			try {
				List<String> paths = ((FileEnumerator) event.getTarget().enumerators.get(0)).getPaths();
				if (paths != null && paths.size() > 0) {
					String path = paths.get(0);
					if (path != null) {
						LogRecorder.writeLog(context,
								ResourceIds.string.vsm_str_log_record_on_insertion_scan_started, path);
						msg = context.getString(ResourceIds.string.vsm_str_log_record_on_insertion_scan_started, path);
					}
				}

			} catch (Exception ex) {
				LogFacade.verbose("VSMGlobalObserver",
						"mOdsObserver OAS_SCAN_INSERTION exception: ", ex);
			}
		}

		if (msg != null)
			ThreatNotifier.showNotification(context, priority, msg);
	}

	/**
	 * Set once in the constructor from "enable_vsm_profile". When true, a synchronous scan does
	 * not create the first LastScanDate.
	 */
	private boolean vsmProfileEnabled = false;
	
	/**
	 * Writes the finish log and notification for the scan label and updates stored scan dates on
	 * result 6. It opens the summary screen for unstopped manual scans and always unregisters the
	 * stop receiver last. Result 6 uses the completed strings and result 4 the canceled ones;
	 * other results log nothing.
	 */
	private void onDeviceScanFinished(ScanEvent event, int result,
			List<ScanResult2> results) {
		int lastScanType;
		String date = new String();
		String label = "unknown";
		String msg = null;
		String path = null;

		if (event.getTarget() instanceof ScanJob)
			label = ((ScanJob) event.getTarget()).label;

		if (LogFacade.isLoggable("VSMGlobalObserver", Log.DEBUG)) {
			LogFacade.debug("VSMGlobalObserver", "Device scan finished: " + label);
		}

		// The scan type is read before any settings change and stored as LastScanType only when
		// the result is 6.
		lastScanType = ConfigManager2.getInstance(context).getScanType();
		ConfigManager2.ScanConfig scanConfig = ConfigManager2.getInstance(
				context).getScanConfig();
		if (DeviceScanHelper.shouldRunScanForProfile(context, scanConfig)) {
			
		}

		// Post Notification
		int priority = context.getResources().getInteger(
				ResourceIds.integer.vsm_ntf_priority_scan_finished);

		// Manual and remote scans log without a notification, while scheduled, initial, boot and
		// insertion scans set a message for one.
		if (label.equals("DeviceScanManual")
				|| label.equals("DeviceScanRemote")) {
			if (result == 6) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_scan_result_completed);
			} else if (result == 4) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_scan_result_canceled);
			}
		} else if (label.equals("DeviceScanSchedule")) {
			if (result == 6) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_log_record_schedule_scan_completed);
				msg = context
						.getString(ResourceIds.string.vsm_str_log_record_schedule_scan_completed);
			} else if (result == 4) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_log_record_schedule_scan_canceled);
				msg = context
						.getString(ResourceIds.string.vsm_str_log_record_schedule_scan_canceled);
			}
		} else if (label.equals("DeviceScanInitial")) {
			if (result == 6) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_log_record_initial_scan_completed);
				msg = context.getString(ResourceIds.string.vsm_str_log_record_initial_scan_completed);
				InitScanManager.getInstance(context).advanceScanFlag(3);
			} else if (result == 4) {
				LogRecorder.writeLog(context,
						ResourceIds.string.vsm_str_log_record_initial_scan_canceled);
				msg = context.getString(ResourceIds.string.vsm_str_log_record_initial_scan_canceled);
				InitScanManager.getInstance(context).advanceScanFlag(2);
			}
		} else if (label.equals("OasScanBoot")) {
			// Failures while reading boot or insertion paths are swallowed silently, leaving msg
			// null so no notification appears.
			try {
				List<String> paths = ((FileEnumerator) event.getTarget().enumerators.get(0)).getPaths();
				if (paths != null && paths.size() > 0) {
					path = paths.get(0);
					if (path != null) {
						if (result == 6) {
							LogRecorder.writeLog(context,
									ResourceIds.string.vsm_str_log_record_on_boot_scan_completed, path);
							msg = context.getString(ResourceIds.string.vsm_str_log_record_on_boot_scan_completed, path);
						} else if (result == 4) {
							LogRecorder.writeLog(context,
									ResourceIds.string.vsm_str_log_record_on_boot_scan_canceled,
									path);
							msg = context.getString(ResourceIds.string.vsm_str_log_record_on_boot_scan_canceled, path);
						}
					}
				}

			} catch (Exception ex) {
			}

		} else if (label.equals("OasScanInsertion")) {
			try {
				List<String> paths = ((FileEnumerator) event.getTarget().enumerators.get(0)).getPaths();
				if (paths != null && paths.size() > 0) {
					path = paths.get(0);
					if (path != null) {
						if (result == 6) {
							LogRecorder
									.writeLog(
											context,
											ResourceIds.string.vsm_str_log_record_on_insertion_scan_completed,
											path);
							msg = context.getString(ResourceIds.string.vsm_str_log_record_on_insertion_scan_completed, path);
						} else if (result == 4) {
							LogRecorder
									.writeLog(
											context,
											ResourceIds.string.vsm_str_log_record_on_insertion_scan_canceled,
											path);
							msg = context.getString(ResourceIds.string.vsm_str_log_record_on_insertion_scan_canceled, path);
						}
					}
				}

			} catch (Exception ex) {
			}
		}

		if (msg != null)
			ThreatNotifier.showNotification(context, priority, msg);

		if (event.getTarget() instanceof ScanJob) {
			if (result == 6) {
				String lastScan = ConfigManager2.getInstance(context).getString(
						"SCAN", "LastScanDate");
				// LastScanDate is written when the job is async, when a date already exists, or
				// when the profile flag is off. Only a synchronous first scan with the profile
				// enabled leaves it unset. LatestScanDate, by contrast, is stamped on every result
				// 6.
				if (((ScanJob) event.getTarget()).async == true
						|| (lastScan != null && lastScan.length() > 0)
						|| !vsmProfileEnabled) {
					date = String.valueOf(System.currentTimeMillis());
					ConfigManager2.getInstance(context).setValue(
							"SCAN", "LastScanDate", date);
					ConfigUtils.onScanDateChanged(context);
					if (((ScanJob) event.getTarget()).async == true) {
						InitScanManager.getInstance(context).advanceScanFlag(3);
					}
				}
				ConfigManager2.getInstance(context).setValue(
						"SCAN", "LastScanType",
						String.valueOf(lastScanType));
				ConfigManager2.getInstance(context).setValue(
						"SCAN", "LatestScanDate",
						String.valueOf(System.currentTimeMillis()));
			}
		}

		ScanProgress progress = event.getProgress();

		// No summary screen when the user stopped the scan.
		if ((stopScanReceiver == null || !stopScanReceiver.stopRequested)
				&& event.getTarget() instanceof ScanJob
				&& ((ScanJob) event.getTarget()).label.equals("DeviceScanManual") && progress != null) {
			OdsSummary.launch(context, results, progress, result);
		}
		
		// Unregistering here pairs with the registration in onDeviceScanStarted; clearing the
		// field lets the summary check above treat later scans as unstopped.
		if (stopScanReceiver != null) {
			context.unregisterReceiver(stopScanReceiver);
			stopScanReceiver = null;
		}
	}

	/**
	 * The second parameter receives the package name passed by the real-time onScanFinished. For
	 * each result, the threats are deleted, dropped or queued, and the alert screen opens for the
	 * first threat when scanAction is 0. With no results an app scan posts a clean notification.
	 */
	private void handleRealTimeDetections(String label, String context,
			List<ScanResult2> results) {
		Threat threat;
		ThreatManager2 threatMgr;

		if (results != null && results.size() > 0) {
			for (ScanResult2 result : results) {
				// The first threat stands for the whole result when the alert details screen is
				// launched.
				threat = result.getThreats()[0];
				boolean removeNow = removeDetectedThreat(result, false, true);

				if (!removeNow) { // The threat was not removed, so handle it
									// as usual
					for (int i = 0; i < result.getThreats().length; i++) {
						Threat tThreat = result.getThreats()[i];
						threatMgr = (ThreatManager2) SdkRegistry.getInstance(
								this.context).getService("sdk:ThreatMgr");
						if (threatMgr != null) {
							threatMgr.addThreat(false, tThreat);
						}
					}

					// Launch Alert Details Activity.
					if (scanAction == 0) {
						String type = result.getContentType();
						if (type != null) {
							if (type.equals(ContentType.APP.getTypeString())
									|| type.equals(ContentType.SMS.getTypeString())
									|| type.equals(ContentType.MMS.getTypeString())
									|| type.equals(ContentType.FILE.getTypeString())) {
								LogFacade.debug("VSMGlobalObserver",
										"onScanDetect launch alert details.");
								AlertDetails.launch(this.context, threat);
							}

						}
					}
				}
			}
		} else {
			// An empty or null results list from an application scan with a package name logs the
			// scanned package and shows the clean notification; other actions show nothing.
			if (label != null && label.equals("OasScanApp")) {
				if (context != null) {
					String appName = AppInfoHelper.getAppName(this.context,
							context);
					int notifyID = ResourceIds.integer.vsm_ntf_priority_package_clean;
					int priority = this.context.getResources().getInteger(
							notifyID);
					String msg = this.context.getString(
							ResourceIds.string.vsm_str_statusbar_notify_package_is_clean,
							appName);
					LogRecorder.writeLog(this.context,
							ResourceIds.string.vsm_str_log_record_scanned_pkg,
							appName);
					ThreatNotifier.showNotification(this.context, priority, msg);
				}
			}
		}
	}

	// Returns true when the threat needs no further handling (removed, or an ignored PUP)
	private boolean removeDetectedThreat(ScanResult2 result, boolean schedule, boolean autoRemove) {
		// The drop applies to the whole result as soon as any one of its threats is PUP or
		// Suspicious; scheduled scans never drop.
		if (!pupScan && !schedule) {
			for(int i=0;i<result.getThreats().length;i++) {
				Threat threat = result.getThreats()[i];
				if(threat.getType().equals(Threat.Type.PUP) || threat.getType().equals(Threat.Type.Suspicious)) {
					return true;
				}
			}
		}

		boolean removed = false;

		// Only scanAction 1 deletes. The first threat supplies the log details, and
		// ScanProgress.takeAction is asked to delete the whole result. Success logs the infection
		// and the deletion per content type and returns true. The counter rises only for device
		// scans, since real-time callers pass autoRemove true.
		if (scanAction == 1) {

			Threat threat = result.getThreats()[0];
			String description = threat.getName();
			if (TextUtils.isEmpty(description)) {
				description = context
						.getString(ResourceIds.string.vsm_str_empty_value);
			}

			if (ContentType.SMS.getTypeString().equals(result.getContentType())
					|| ContentType.MMS.getTypeString().equals(result.getContentType())) {
				String sender = MessageThreatUtils.getSender(
						context, threat);
				String subject = MessageThreatUtils.getSubject(
						context, threat);
				String messageId = MessageThreatUtils.getMessageId(
						context, threat);

				if (ScanProgress.takeAction(ActionType.Delete.getTypeString(), result,
						null, true)) {
					if (MessageThreatUtils.isAttachment(context,
							threat)) {
						LogRecorder.logScanInfectedAttach(context, messageId,
								sender, subject, AttachmentUtils.getAttachmentName(threat));
					} else {
						LogRecorder.logScanInfectedMsg(context, sender,
								subject, description);
					}
					LogRecorder.logMessageDeleted(context, sender, subject);
					if (!autoRemove) {
						synchronized (scanCountLock) {
							removedThreatCount++;
						}
					}
					removed = true;
				}
			} else if (ContentType.FILE.getTypeString().equals(result.getContentType())) {
				
				if (ScanProgress.takeAction(ActionType.Delete.getTypeString(), result,
						null, true)) {
					LogRecorder.logScanInfectedFile(context, threat.getObjectId(), description);
					if (!autoRemove) {
						synchronized (scanCountLock) {
							removedThreatCount++;
						}
					}
					LogRecorder.logFileDeleted(context, threat.getObjectId());
					removed = true;
				}
			} else if (ContentType.APP.getTypeString().equals(result.getContentType())) {
				if (ScanProgress.takeAction(ActionType.Delete.getTypeString(), result,
						null, true)) {
					LogRecorder.logScanInfectedPkg(context, threat.getObjectId(),
							description);
					if (!autoRemove) {
						synchronized (scanCountLock) {
							removedThreatCount++;
						}
					}
					LogRecorder.logPackageDeleted(context, threat.getObjectId());
					removed = true;
				}
			}
		}

		return removed;
	}

	/**
	 * Returns "No Network" when no active network is connected and "WiFi" for Wi-Fi. Mobile
	 * networks return the name of their listed subtype. Other connection types, and mobile
	 * subtypes not listed, return null, which the report methods then omit or send as null.
	 */
	private String getNetworkType(Context context) {
		String networkType = null;
		
		boolean connected = false;
		NetworkInfo networkInfo = new NetworkManagerDelegate(context)
				.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			connected = true;
		}

		if (!connected) {
			networkType = "No Network";
		} else {
			int connectivityType = networkInfo.getType();
			int networkSubType = networkInfo.getSubtype();

			if (connectivityType == ConnectivityManager.TYPE_WIFI) {
				networkType = "WiFi";
			} else if (connectivityType == ConnectivityManager.TYPE_MOBILE) {
				switch (networkSubType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkType = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkType = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkType = "EVDO_0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					networkType = "EVDO_A";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkType = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkType = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkType = "IDEN";
					break;	
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					networkType = "EVDO_B";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkType = "EHRPD";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					networkType = "HSPAP";
					break;
				}
			}
		}

		return networkType;
	}

}
