/*
 * Acts as the single entry point to the scan feature. Most public methods first check that the
 * "vsm" feature is enabled, then pass the call to a new OnDemandScanControl, OnAccessScanControl,
 * UpdateControl or ScanItemControl, or query the SDK registry. registerListener, which
 * EventMonitorTask runs, waits for the SDK and then attaches three inner listeners for threat,
 * update and device-scan events. The update and scan listeners turn each event's job label and
 * status into an integer code and pass it to postEvent, which hands it to EventObserver on a
 * background executor. Threat additions and removals go to EventObserver directly.
 */
package com.zenrivio.control;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.feature.FeatureManager;
import com.zenrivio.mdm.connmgr.ScheduleListener;
import com.zenrivio.mdm.connmgr.Threat;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScanControl {
	/**
	 * Marked volatile so that the unlocked first check in getInstance sees a fully constructed
	 * instance.
	 */
	private static volatile ScanControl instance = null;
	/**
	 * Application context of the first caller to getInstance; every helper control and SDK lookup
	 * is built from it.
	 */
	private Context context = null;
	/**
	 * Each listener object is created once per singleton, so a second registerListener call
	 * registers these same objects again.
	 */
	private final ThreatListener threatListener = new ThreatListener();
	private final UpdateListener updateListener = new UpdateListener();
	private final ScanListener scanListener = new ScanListener();
	private boolean started = false;
	
	/**
	 * private constructor to guarantee single instance
	 */
	private ScanControl(Context p_context) {
		// Keeping the application context rather than the passed one avoids holding on to an
		// Activity for the life of the singleton.
		context = p_context.getApplicationContext();
	}
	
	/**
	 * Uses double-checked locking: the outer check skips the lock once the instance exists, and
	 * the inner check stops two racing threads from each building one. Contexts passed after the
	 * first call are ignored.
	 */
	public static ScanControl getInstance(Context p_context) {
		if (null == instance) {
			synchronized(ScanControl.class) {
				if (null == instance) {
					instance = new ScanControl(p_context);
				}
			}
		}

		return instance;
	}
	
	/**
	 * Called by every public instance method except registerListener and isVsmEnabled, so those
	 * methods throw a plain Exception instead of acting when the feature is off.
	 */
	void checkEnabled() throws Exception {
		FeatureManager featureMgr = new FeatureManager(context);
		boolean enabled = featureMgr.isFeatureEnabled("vsm");
		if (!enabled) {
			throw new Exception("Security Scan component is disabled.");
		}
	}
	
	/**
     * Get the scan items
     *
     * @throws Exception
     */
	public List<ScanItem> getScanItems(Locale locale) throws Exception {
		checkEnabled();
		
		// A new ScanItemControl is built on each call, so no item state is kept between calls.
		ScanItemControl scanItemControl = new ScanItemControl(context);
		return scanItemControl.getScanItems(locale);
	}
	
	/**
     * register listener for events
     * 
     * @throws InterruptedException
     */
	public void registerListener() throws InterruptedException {
		LogFacade.debug("SecurityScanControl", "startEventMonitor");
		
		// wait till sdk is available
		SdkRegistry reg = SdkRegistry.getInstance(context);
		// Blocks the calling thread, checking once a second, until the SDK reports it is
		// available, with no timeout. It must not run on the main thread. An interrupt ends the
		// wait with InterruptedException, which EventMonitorTask ignores.
		while (!reg.isAvailable()) {
			Thread.sleep(1000);
		}
		
		// If the threat manager service is missing, threat events are not forwarded, but the
		// update and scan listeners are still registered.
		ThreatManager2 threatMgr = (ThreatManager2) reg.getService("sdk:ThreatMgr");
		if (threatMgr != null) {
			threatMgr.registerListener(this.threatListener);
		}

		// Each inner listener looks up its own SDK service and skips registration when that
		// service is null.
		updateListener.registerUpdateListener();
		scanListener.registerListener();
	}
	
	/**
     * Set the scan schedule
     *
     * @throws Exception
     */
	public void setScanSchedule(int hour, int min, int count, int inteval) throws Exception {
		checkEnabled();
		
		OnDemandScanControl onDemandScanControl = new OnDemandScanControl(context);
		// The hour, minute, count and interval values are passed through unchecked; any range
		// rules belong to OnDemandScanControl.
		onDemandScanControl.setScanSchedule(hour, min, count, inteval);
	}
	
	/**
     * Add listener for scan started event, Ref @link{ScheduleListener}
     *
     * @param listener
     * @throws Exception
     */
	public void onScanStarted(ScheduleListener listener) throws Exception {
		checkEnabled();
		// The listener joins the same EventObserver that receives the codes from postEvent and the
		// threat callbacks, so it hears about events beyond scan starts.
		EventObserver observer = EventObserver.getInstance(context);
		observer.addListener(listener);
	}
	
	/**
     * Enable/Disable scheduled scan
     *
     * @throws Exception
     */
	public void setAutoScan(boolean enabled) throws Exception {
		checkEnabled();
		new OnDemandScanControl(context).setAutoScan(enabled);
	}
	
	/**
     * Set the scheduled scan wait time window
     *
     * @param minute
	 * @param hour
     * @throws Exception
     */
	public void setScanWindow(int minute, int hour, int flag, int day) throws Exception {
		checkEnabled();
		// The arguments are passed in the order minute, hour, flag, day, which is the order the
		// parameters are declared.
		new OnDemandScanControl(context).setScanWindow(minute, hour, flag, day);
	}
	
	/**
     * Remove listener for scan started event, Ref @link{ScheduleListener}
     *
     * @param listener
     * @throws Exception
     */
	public void removeThreatListener(ScheduleListener listener) throws Exception {
		checkEnabled();
		
		EventObserver observer = EventObserver.getInstance(context);
		// Removes a ScheduleListener added through onScanStarted.
		observer.removeListener(listener);
	}
	
	/**
     * Enable/Disable scan
     *
     * @throws Exception
     */
	public void setScanEnabled(boolean enabled) throws Exception {
		checkEnabled();
		
		new OnDemandScanControl(context).setScanEnabled(enabled);
	}
	
	/**
     * check if vsm component enabled
     */
	public boolean isVsmEnabled() {
		// Performs the same feature check as checkEnabled but returns the result instead of
		// throwing, so callers can test before calling the other methods.
		FeatureManager featureMgr = new FeatureManager(context);
		return featureMgr.isFeatureEnabled("vsm");
	}
	
	/**
     * Trigger an immediate update scan.
     * 
     * @throws Exception
     */
	public void startUpdateScan() throws Exception {
		checkEnabled();
		
		new OnAccessScanControl(context, false).startUpdateScan();
	}
	
	/**
     * Enable/Disable scanning on application install.
     * 
     * @param enabled Enable scanning on application install or not.
     * @throws Exception
     */
	public void setScanOnInstall(boolean enabled) throws Exception {
		checkEnabled();
		new OnDemandScanControl(context).setScanOnInstall(enabled);
	}
	
	/**
     * Trigger an immediate McAfee Update.
     * @throws Exception
     */
	public void startUpdate() throws Exception {
		checkEnabled();
		// UpdateControl.requestUpdate labels its job "UpdateRemote", so UpdateListener reports
		// updates started here under the remote branch.
		new UpdateControl(context, false).requestUpdate();
	}
	
	/**
     * Stop immediate on demand scan.
     *
     * @throws Exception
     */
	public void stopScan() throws Exception {
		checkEnabled();
		
		new OnDemandScanControl(context).stopScan();
	}
	
	/**
     * Trigger an immediate On Demand Scan
     * 
     * @throws Exception
     */
	public void startScan() throws Exception {
		checkEnabled();
		new OnDemandScanControl(context).startScan();
	}
	
	/**
     * cancel on demand scan trigger
     * @throws Exception
     */
	public void cancelScan() throws Exception {
		checkEnabled();
		new OnDemandScanControl(context).cancelScan();
	}
	
	/** 
	 * get updated version from updated profiles
	 * @return McAfee Update Component version
	 * @throws Exception
	 */
	public String getUpdateVersion() throws Exception {
		checkEnabled();
		// Returns whatever version string the update manager reports.
		return new UpdateControl(context, false).getUpdateInfo();
	}
	
	/**
	 * check whether the scan is enabled or not
	 * @return true if scan is currently enabled
	 */
	public boolean isScanEnabled() throws Exception {
		checkEnabled();
		return new OnDemandScanControl(context).isScanEnabled();
	}

	/**
	 * check whether scheduled scan is enabled or not
	 * @return true if scheduled scan is currently enabled
	 */
	public boolean isAutoScan() throws Exception {
		checkEnabled();
		return new OnDemandScanControl(context).isAutoScan();
	}
	
	/**
	 * check whether the scan-on-install is enabled or not
	 * @return true if scan-on-install is currently enabled
	 */
	public boolean isScanOnInstall() throws Exception {
		checkEnabled();
		return new OnDemandScanControl(context).isScanOnInstall();
	}
	
	/**
	 * get last update date
	 * @return Last successful updated date
	 * @throws Exception
	 */
	public long getLastUpdateDate() throws Exception {
		checkEnabled();
		// UpdateControl reads this from the "UPDATE" config section and returns 0 when nothing has
		// been stored yet.
		return new UpdateControl(context, false).getLastUpdateDate();
	}
	
	/**
	 * get last check date
	 * @return Last successful check date
	 * @throws Exception
	 */
	public long getLastCheckDate() throws Exception {
		checkEnabled();
		// Like getLastUpdateDate, this returns 0 when no check date has been recorded.
		return new UpdateControl(context, false).getLastCheckDate();
	}
	
	/**
	 * get last scan date
	 * @return Last successful scan date
	 * @throws Exception
	 */
	public long getLastScanDate() throws Exception {
		checkEnabled();
		return new OnAccessScanControl(context, false).getLastScanDate();
	}
	
	/**
	 * get app version
	 * @return app version
	 * @throws Exception
	 */
	public String getAppVersion() throws Exception{
		checkEnabled();
		// A missing package raises PackageManager.NameNotFoundException, which reaches the caller
		// through the declared Exception.
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
	}
	
	/**
     * Get the default scan items
     *
     * @throws Exception
     */
	public List<ScanItem> getDefaultScanItems() throws Exception {
		checkEnabled();
		// Same as getScanItems, except that it uses the device's current default locale.
		Locale locale = Locale.getDefault();
		ScanItemControl scanItemControl = new ScanItemControl(context);
		return scanItemControl.getScanItems(locale);
	}
	
	/**
     * Get detected threats
     *
     * @throws Exception
     */
	public List<Threat> getThreats() throws Exception {
		checkEnabled();
		
		final SdkRegistry sdk = SdkRegistry.getInstance(context);
		// Looked up fresh on each call rather than taken from registerListener, so this works even
		// if event monitoring was never started.
		final ThreatManager2 threatMgr = (ThreatManager2) sdk.getService("sdk:ThreatMgr");
		List<Threat> transThreats = null;
		
		// Threats are collected per infected object ID, so one object with several threats adds
		// several entries.
		List<String> files = threatMgr.getInfectedObjIds();
		// A result list is always created, so with no infected objects the caller gets an empty
		// list, not null.
		transThreats = new LinkedList<Threat>();
		if (files != null) {
			for (String file : files) {
				List<com.zenrivio.dsf.scan.core.Threat> threats = threatMgr.getThreats(file);
				if (threats != null) {
					for (com.zenrivio.dsf.scan.core.Threat t : threats) {
						// buildThreat returns null for unsupported object types or short message
						// metadata, and that null is added to the list as it is.
						transThreats.add(ThreatUtils.buildThreat(context, t));
					}
				}
			}
		}
		
		// The level check skips building the string from the whole list when debug logging is off.
		if (LogFacade.isLoggable("SecurityScanControl", Log.DEBUG)) {
			LogFacade.debug("SecurityScanControl", "Transfered threats : " + transThreats);
		}

		return transThreats;
	}
	
	/**
	 * update control sub class for use internal
	 */
	private class UpdateListener implements McsUpdateMgr.McsUpdateListener {
		/**
		 * Kept in a field after registerUpdateListener; stays null if the update service was not
		 * found.
		 */
		McsUpdateMgr updateMgr = null;

		public void registerUpdateListener() {
			final SdkRegistry sdk = SdkRegistry.getInstance(context);
			updateMgr = (McsUpdateMgr) sdk.getService("sdk:McsUpdateMgr");
			if (updateMgr != null) {
				updateMgr.registerListener(this);
			}
		}
		
		@Override
		public void onProfileChanged(UpdateProfile p_profile) {
		}
		
		@Override 
		public void onUpdateStarted(McsUpdateMgr.McsUpdateEvent p_event) {
			// Events without a source are dropped, because the trigger cannot be identified.
			McsUpdateMgr.UpdateSource source = p_event.getSource();
			if (null == source) {
				return;
			}
			
			// translate source to trigger postback
			String sourceTrigger = "unknown";
			// Only UpdateJob sources carry a label; any other source stays "unknown" and matches
			// no branch below.
			if (source instanceof UpdateUtils.UpdateJob) {
				sourceTrigger = ((UpdateUtils.UpdateJob)source).label;
			}
			
			// record trigger for post back
			int eventType = 0;
			// Each of the four known labels maps to one fixed code, and an unmatched label leaves
			// eventType at 0.
			if ("UpdateSchedule".equals(sourceTrigger)) {
				eventType = android.R.id.checkbox;
			} else if ("UpdateManual".equals(sourceTrigger)) {
				eventType = android.R.attr.label;
			} else if ("UpdateRemote".equals(sourceTrigger)) {
				eventType = android.R.string.copy;
			} else if ("UpdateInitial".equals(sourceTrigger)) {
				eventType = android.R.drawable.alert_light_frame;
			}

			// Zero means no mapping was found, so nothing is posted.
			if (eventType != 0) {
				postEvent(eventType, null);
			}
		}

		@Override 
		public void onUpdateStopped(McsUpdateMgr.McsUpdateEvent p_event) {
			McsUpdateMgr.UpdateSource source = p_event.getSource();
			if (null == source) {
				return;
			}
			
			// translate source to trigger postback
			String sourceTrigger = "unknown";
			if (source instanceof UpdateUtils.UpdateJob) {
				sourceTrigger = ((UpdateUtils.UpdateJob)source).label;
			}
			
			// The code depends on both status and label; for example, a failed "UpdateManual" job
			// posts a different code than a succeeded one.
			McsUpdateMgr.Status status = p_event.getStatus();
			// record trigger for post back
			int eventType = 0;
			// Statuses other than Succeeded, Canceled and Failed leave eventType at 0, and nothing
			// is posted.
			if (status == McsUpdateMgr.Status.Succeeded) {
				if ("UpdateSchedule".equals(sourceTrigger)) {
					eventType = android.R.id.empty;
				} else if ("UpdateManual".equals(sourceTrigger)) {
					eventType = android.R.attr.manageSpaceActivity;
				} else if ("UpdateRemote".equals(sourceTrigger)) {
					eventType = android.R.string.defaultVoiceMailAlphaTag;
				} else if ("UpdateInitial".equals(sourceTrigger)) {
					eventType = android.R.drawable.btn_default;
				}
			} else if (status == McsUpdateMgr.Status.Canceled) {
				if ("UpdateSchedule".equals(sourceTrigger)) {
					eventType = android.R.id.content;
				} else if ("UpdateManual".equals(sourceTrigger)) {
					eventType = android.R.attr.icon;
				} else if ("UpdateRemote".equals(sourceTrigger)) {
					eventType = android.R.string.copyUrl;
				} else if ("UpdateInitial".equals(sourceTrigger)) {
					eventType = android.R.drawable.arrow_down_float;
				}
			} else if (status == McsUpdateMgr.Status.Failed) {
				if ("UpdateSchedule".equals(sourceTrigger)) {
					eventType = android.R.id.icon2;
				} else if ("UpdateManual".equals(sourceTrigger)) {
					eventType = android.R.attr.writePermission;
				} else if ("UpdateRemote".equals(sourceTrigger)) {
					eventType = android.R.string.httpErrorUnsupportedScheme;
				} else if ("UpdateInitial".equals(sourceTrigger)) {
					eventType = android.R.drawable.btn_plus;
				}
			}

			if (eventType != 0) {
				postEvent(eventType, null);
			}
		}

		@Override 
		public void onUpdateProgress(McsUpdateMgr.McsUpdateEvent p_event) {
		}
	}
	
	/**
	 * Unlike the other two inner listeners this class is public, but it still reads the outer
	 * instance's context and postEvent.
	 */
	public class ScanListener implements DeviceScanManager.DeviceScanListener {
		public void registerListener() {
			final SdkRegistry sdk = SdkRegistry.getInstance(context);
			DeviceScanManager scanMgr = (DeviceScanManager) 
						sdk.getService("sdk:DeviceScanMgr");
			if (scanMgr != null) {
				scanMgr.registerListener(this);
			}
		}
		
		@Override
		public void onScanStarted(DeviceScanManager.ScanEvent p_event) {
			// A null source is dropped here just as in UpdateListener.
			if (p_event.getSource() == null) {
				return;
			}
			
			int eventType = 0;
			String trigger = "unknown";
			// Only ScanJob sources carry a label; other sources stay "unknown" and post nothing.
			if (p_event.getSource() instanceof ScanJob) {
				ScanJob job = (ScanJob) p_event.getSource();
				trigger = job.label;
				// The trigger is logged only for scan starts, not for stops or completions.
				postLog("trigger:" + trigger);
			}
			
			// Six labels are recognised here, covering both device-scan jobs and on-access
			// triggers.
			if ("DeviceScanManual".equals(trigger)) {
				eventType = 33619969;
			} else if ("DeviceScanRemote".equals(trigger)) {
				eventType = 33816577;
			} else if ("DeviceScanSchedule".equals(trigger)) {
				eventType = 33685505;
			} else if ("DeviceScanInitial".equals(trigger)) {
				eventType = 34078721;
			} else if ("OasScanInsertion".equals(trigger)) {
				// SD card inserted
				eventType = 35651585;
			} else if ("OasScanBoot".equals(trigger)) {
				// device boot
				eventType = 34603009;
			}
			
			if (eventType != 0) {
				postEvent(eventType, null);
			}
		}

		@Override
		public void onScanStopped(DeviceScanManager.ScanEvent p_event) {
			if (p_event.getSource() == null) {
				return;
			}
			
			int eventType = 0;
			String trigger = "unknown";
			// The same label lookup as onScanStarted, without logging.
			if (p_event.getSource() instanceof ScanJob) {
				ScanJob job = (ScanJob) p_event.getSource();
				trigger = job.label;
			}
			
			// Each label maps to a stop code; an unmatched label leaves eventType at 0.
			if ("DeviceScanManual".equals(trigger)) {
				eventType = 33619976;
			} else if ("DeviceScanRemote".equals(trigger)) {
				eventType = 33816584;
			} else if ("DeviceScanSchedule".equals(trigger)) {
				eventType = 33685512;
			} else if ("DeviceScanInitial".equals(trigger)) {
				eventType = 34078728;
			} else if ("OasScanInsertion".equals(trigger)) {
			// SD card inserted
				eventType = 34603016;
			} else if ("OasScanBoot".equals(trigger)) {
			// device boot
				eventType = 34603016;
			}

			if (eventType != 0) {
				postEvent(eventType, null);
			}
		}

		@Override
		public void onScanCompleted(DeviceScanManager.ScanEvent p_event, int p_status, List<ScanResult2> p_res) {
			// Events without a source are dropped before the scan results are looked at.
			if (p_event.getSource() == null) {
				return;
			}

			int eventType = 0;
			String trigger = "unknown";
			if (p_event.getSource() instanceof ScanJob) {
				ScanJob job = (ScanJob) p_event.getSource();
				trigger = job.label;
			}

			// Only statuses 6 and 4 are mapped, each with its own code per label; any other status
			// posts nothing, and p_res is not read.
			if (p_status == 6) {
				if ("DeviceScanManual".equals(trigger)) {
					eventType = 33619972;
				} else if ("DeviceScanRemote".equals(trigger)) {
					eventType = 33816580;
				} else if ("DeviceScanSchedule".equals(trigger)) {
					eventType = 33685508;
				} else if ("DeviceScanInitial".equals(trigger)) {
					eventType = 34078724;
				} else if ("OasScanInsertion".equals(trigger)) {
				// SD card inserted
					eventType = 35651588;
				} else if ("OasScanBoot".equals(trigger)) {
				// device boot
					eventType = 34603012;
				}
			} else if (p_status == 4) {
				if ("DeviceScanManual".equals(trigger)) {
					eventType = 33619970;
				} else if ("DeviceScanRemote".equals(trigger)) {
					eventType = 33816578;
				} else if ("DeviceScanSchedule".equals(trigger)) {
					eventType = 33685506;
				} else if ("DeviceScanInitial".equals(trigger)) {
					eventType = 34078722;
				} else if ("OasScanInsertion".equals(trigger)) {
				// SD card inserted
					eventType = 35651586;
				} else if ("OasScanBoot".equals(trigger)) {
				// device boot
					eventType = 34603010;
				}
			}

			if (eventType != 0) {
				postEvent(eventType, null);
			}
		}
		
		/**
		 * Per-object and per-result callbacks are ignored, so only scan start, stop and completion
		 * reach EventObserver.
		 */
		@Override
		public void onObjectScanFinished(DeviceScanManager.ScanEvent p_event, ScanObj p_obj, int p_status) {
		}
		
		@Override
		public void onScanResult(DeviceScanManager.ScanEvent p_event, ScanResult2 p_res) {
		}
		
		@Override
		public void onObjectScanStarted(DeviceScanManager.ScanEvent p_event, ScanObj p_obj) {
		}
	};
	
	/**
	 * The params value is passed through unchanged, and every caller in this class passes null.
	 */
	private void postEvent(final int eventType, final String params) {
		// The observer is called on a background executor task, not on the SDK thread that raised
		// the event, so observer work does not run inside the SDK callback.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				final EventObserver observer = EventObserver.getInstance(context);
				observer.onEvent(eventType, params);
			}
		}, 1);
	}
	
	/**
	 * The level check keeps messages from being sent when debug logging is off.
	 */
	private void postLog(final String message) {
		if (LogFacade.isLoggable("SecurityScanControl", Log.DEBUG)) {
			LogFacade.debug("SecurityScanControl", message);
		}
	}

	/**
	 * threat @link{ThreatListener} for use internal
	 */
	private class ThreatListener implements ThreatManager2.ThreatListener2 {
		/**
		 * Returns null rather than a list of content types.
		 */
		@Override
		public List<String> getContentTypes() {
			return null;
		}
		
		@Override 
		public void onThreatAdded(com.zenrivio.dsf.scan.core.Threat t) {
			// Passes the SDK threat straight to the observer, with no conversion through
			// ThreatUtils.
			EventObserver observer = EventObserver.getInstance(context);
			observer.onThreatAdded(t);
		}
		
		@Override 
		public void onThreatRemoved(com.zenrivio.dsf.scan.core.Threat t) {
			EventObserver observer = EventObserver.getInstance(context);
			observer.onThreatRemoved(t);
		}

		/**
		 * Replacements are ignored, so the observer is not told when one threat takes the place of
		 * another.
		 */
		@Override
		public void onThreatReplaced(com.zenrivio.dsf.scan.core.Threat p_t1, 
				com.zenrivio.dsf.scan.core.Threat p_t2) {
		}
	}
}
