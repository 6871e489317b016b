/*
 * Schedules the periodic privacy scan from the user's config and runs a catch-up scan when
 * conditions allow. The config's type, weekday and time become a daily, weekly or paused trigger
 * stored under one schedule key. Config changes rebuild that trigger, and the feature switch
 * starts or stops the manager. When the charger is connected and a scan was missed, or the next
 * interval run is within five hours, a scan is posted ten minutes later. It runs only if the
 * screen is off and power is still connected, and it registers a reminder callback with the cloud
 * scan manager and clears the missed and retry flags.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.config.ConfigChangeListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfig;
import com.zenrivio.AppPrivacy.config.PrivacyConfigManager;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;
import com.zenrivio.utils.BatteryMonitor;

/**
 * Schedule Scan Manager is responsible for:
 * 1. Set scheduled scan trigger according to user's settings.
 * 2. Handle schedule scan scheduling.
 */
public class ScheduleScanManager implements ConfigChangeListener, BatteryMonitor.StateListener {

	private static final String TAG = "ScheduleScanMgr";

	/**
	 * 5 * 60 * 60 * 1000 = 18000000 ms, the window before the next scheduled run within which a
	 * charging-time scan may run early.
	 */
	private static final long PRETRIGGER_INTERVAL = 5 * 60 * 60 * 1000;

	private static ScheduleScanManager instance;

	private Context context;

	private boolean started = false;

	private ScheduleScanManager() {
	}

	/**
	 * Static synchronized so concurrent first calls create one instance; a null context throws
	 * only while no instance exists.
	 */
	public static synchronized ScheduleScanManager getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context should not be null!");
			}
			instance = new ScheduleScanManager();
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	private void scheduleDelayedScan(long delay) {
		// Created now and captured by the runnable, so the same object is either registered or
		// finished when the delayed task runs.
		final ScheduleScanReminder.OssScanCallback callback = new ScheduleScanReminder.OssScanCallback(context);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				runScheduledScan(callback);
			}
		};

		LogFacade.debug(TAG, "delay a few time to do schedule scan. delayMillis = " + delay);
		// The checks in runScheduledScan run when the task is delivered, not when it is posted.
		BackgroundExecutor.getHandler().postDelayed(task, delay);
	}

	private void runScheduledScan(ScheduleScanReminder.OssScanCallback callback) {
		if (canScanNow()) {
			// On a null return the callback is finished at once, matching the else branch where no
			// scan runs.
			if (CloudScanManager.getInstance(context).registerCallback(2, callback) == null) {
				callback.finish();
			}
			// Both flags are cleared once the scan is requested, so a later charge starts no
			// further catch-up scan unless a new miss is recorded.
			PrivacyConfigManager.getInstance(context).setHasMissed(false);
			PrivacyConfigManager.getInstance(context).setRetry(false);
			if (isPretriggerDue()) {
				// Records that the next run was pulled forward; isPretriggerDue returns false
				// while this flag is set, until resetSchedule clears it.
				PrivacyConfigManager.getInstance(context).setPretriggered(true);
			}
			LogFacade.debug(TAG, "screen off & OSS missed, start AP OSS");
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "AP OSS missed state: " + PrivacyConfigManager.getInstance(context).hasMissed());
				LogFacade.debug(TAG, "AP OSS retry state: " + PrivacyConfigManager.getInstance(context).isRetry());
			}
		} else {
			callback.finish();
		}
	}

	private void registerSchedule() {
		PrivacyConfig ossCfg = PrivacyConfigManager.getInstance(context).getConfig();

		ScheduleTrigger trigger;
		// Config time is in seconds and converted to milliseconds; any type other than 1 or 2
		// pauses the schedule.
		switch (ossCfg.type) {
			case 1:
				trigger = new DailyTrigger(1, ossCfg.time * 1000L);
				break;
			case 2:
				trigger = new WeeklyTrigger(1, ossCfg.weekDay, ossCfg.time * 1000L);
				break;
			default:
				trigger = new PausedTrigger();
				break;
		}

		ScheduleManager manager = new ScheduleManagerDelegate(context);
		ScheduleManager.ScheduleInfo ossSchedule = manager.get2("mfe.schedule.ap.oss_scan");
		// don't reset schedule if nothing changed
		if(ossSchedule == null || !trigger.equals(ossSchedule.trigger)) {
			manager.set2("mfe.schedule.ap.oss_scan", trigger, new ScheduleScanReminder());
		}

		LogFacade.debug(TAG, "Start privacy schedule scan:");
		if (LogFacade.isLoggable(TAG, 3)) {
			LogFacade.debug(TAG, "ossCfg = " + ossCfg);
		}
	}

	private boolean isScanOverdue() {
		boolean logState = LogFacade.isLoggable(TAG, 3);
		boolean missed = PrivacyConfigManager.getInstance(context).hasMissed();
		boolean pretriggered = isPretriggerDue();
		// Overdue when a scan was missed or the next run is within PRETRIGGER_INTERVAL.
		if (missed == false && pretriggered == false) {
			if (logState) {
				LogFacade.debug(TAG, "missed and pretrigger are all false");
			}
			return false;
		}
		return true;
	}

	private boolean canScanNow() {
		boolean logState = LogFacade.isLoggable(TAG, 3);

		// Checks run in the order screen, power, overdue, and the first failing check ends the
		// test.
		if (!isScreenOff()) {
			if (logState) {
				LogFacade.debug(TAG, "screen is on");
			}
			return false;
		}

		if (!isPowerConnected()) {
			if (logState) {
				LogFacade.debug(TAG, "power is not connected!");
			}
			return false;
		}

		return isScanOverdue();
	}

	private boolean isPretriggerDue() {

		Attributes attributes = new AttributesManagerDelegate(context).getAttributes("com.zenrivio.ap");
		// Pre-triggering stays on unless the attribute disables it, and it is allowed only while
		// the pretriggered flag is false; null attributes mean the scan is not due.
		if (attributes != null
				&& (attributes.getBoolean("enableSchedulePretrigger", true) == true)
				&& (PrivacyConfigManager.getInstance(context).isPretriggered() == false)) {
			ScheduleManager manager = new ScheduleManagerDelegate(context);
			ScheduleManager.ScheduleInfo ossSchedule = manager.get2("mfe.schedule.ap.oss_scan");
			if(ossSchedule == null) {
				return false;
			}
			// Only interval triggers are measured; any other trigger type returns false.
			if(ossSchedule.trigger instanceof IntervalTrigger) {
				// For example, a nextTime 3 hours away gives 10800000 ms, which is at most
				// 18000000, so the scan is due; 6 hours away is not due, and a nextTime already
				// passed gives a negative value that counts as due.
				long nextTriggeTime = ossSchedule.nextTime - System.currentTimeMillis();
				if (LogFacade.isLoggable(TAG, 3)) {
					LogFacade.debug(TAG, "preTriggerInterval is " + PRETRIGGER_INTERVAL);
					LogFacade.debug(TAG, "nextTriggerInterval is " + nextTriggeTime);
					LogFacade.debug(TAG, "schedule is " + ossSchedule);
				}
				if (nextTriggeTime <= PRETRIGGER_INTERVAL) {
					if (LogFacade.isLoggable(TAG, 3)) {
						LogFacade.debug(TAG, "pre trigger the next schedule scan");
					}
					return true;
				} else {
					return false;
				}
			}

		}
		return false;
	}

	private boolean isScreenOff() {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return !pm.isScreenOn();
	}

	private boolean isPowerConnected() {
		boolean isPowerConnected = false;
		boolean logState = LogFacade.isLoggable(TAG, 3);
		BatteryMonitor.BatteryInfo info = BatteryMonitor.getInstance(context).getBatteryInfo2();
		if (info != null) {
			// Any nonzero plugged value counts as connected; missing battery info counts as not
			// connected.
			isPowerConnected = (info.plugged != 0);
			if (logState) {
				LogFacade.debug(TAG, "Power connect is set as connected =  " + isPowerConnected);
			}
		} else {
			if (logState) {
				LogFacade.debug(TAG, "Power connect is set as disconnected because " +
						"battery info is null.");
			}
		}
		return isPowerConnected;
	}

	public synchronized void start() {
		// The guard keeps the config and battery listeners from being added twice.
		if (!started) {
			PrivacyConfigManager.getInstance(context).addListener(this);
			BatteryMonitor.getInstance(context).addStateListener(this);
			registerSchedule();
			started = true;
		}
	}

    @Override
	public void onConfigChanged(String key) {
		// Any of the three schedule keys rebuilds the trigger, though resetSchedule does nothing
		// unless the manager has started.
		if ("apconfig_oss_type".equals(key) ||
				"apconfig_oss_date".equals(key) ||
				"apconfig_oss_time".equals(key)) {
			resetSchedule();
		} else if ("apconfig_status".equals(key)) {
			if (PrivacyConfigManager.getInstance(context).isEnabled()) {
				start();
			} else {
				stop();
			}
		}
	}

	public synchronized void stop() {
		if (started) {
			started = false;
		}

		// The battery listener removal and the paused trigger are applied on every call, whether
		// or not the manager had started.
		BatteryMonitor.getInstance(context).removeStateListener(this);
		ScheduleManager manager = new ScheduleManagerDelegate(context);
		manager.set2("mfe.schedule.ap.oss_scan", new PausedTrigger(), new ScheduleScanReminder());
	}

	public synchronized void resetSchedule() {
		if (started) {
			PrivacyConfigManager pcMgr = PrivacyConfigManager.getInstance(context);
			PrivacyConfig ossCfg = pcMgr.getConfig();
			// 3600 * 24 = 86400 seconds per day.
			long daySeconds = 3600 * 24;
			long newTime = ossCfg.time;
			// When shifted, the time moves 36000 seconds later only if it stays inside the day;
			// for example, 3600 becomes 39600, while 50400 would reach 86400 and is left
			// unchanged. Only the daily trigger uses the shifted value.
			if (ossCfg.shifted && (newTime + 10 * 3600) < daySeconds) {
				newTime += 10 * 3600;
			}
			ScheduleTrigger trigger;
			switch (ossCfg.type) {
				case 1:
					trigger = new DailyTrigger(1, newTime * 1000);
					break;
				case 2:
					trigger = new WeeklyTrigger(1, ossCfg.weekDay, ossCfg.time * 1000L);
					break;
				default:
					trigger = new PausedTrigger();
					break;
			}

			ScheduleManager manager = new ScheduleManagerDelegate(context);
			// Unlike registerSchedule, this always overwrites the stored schedule.
			manager.set2("mfe.schedule.ap.oss_scan", trigger, new ScheduleScanReminder());

			LogFacade.debug(TAG, "Reset privacy schedule scan:");
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "ossCfg = " + ossCfg);
			}

			// Clearing the flag lets the new schedule be pulled forward once more.
			if (pcMgr.isPretriggered()) {
				pcMgr.setPretriggered(false);
			}
		}
	}

	@Override
	public void onCharging()
	{
		LogFacade.debug(TAG, "onPowerConnected");
		if (isScanOverdue() == true) {
			LogFacade.debug(TAG, "need do a schedule scan");
			// delay a few time to do schedule scan
			long delayMillis = 600000;
			// 600000 ms is ten minutes; the screen, power and overdue checks run again when the
			// delayed scan runs.
			scheduleDelayedScan(delayMillis);
		}
	}
	/**
	 * Unplugging takes no action here; an already posted delayed scan still runs and finds power
	 * disconnected.
	 */
	@Override
	public void onDischarging() {}
}
