/*
 * Decides, each time the scan alarm fires, whether to run a scheduled device scan now, postpone it
 * or drop it, and retries skipped scans when the screen turns off or charging starts.
 * onScheduleTriggered works through pre-trigger, boot-time, update, battery and screen checks,
 * then reports the result to the ReminderCallback as a postpone, a finish or an immediate scan.
 * Three flags stored in SettingsStorage under prefLock carry decisions between alarms and listener
 * events: missed scan, scan pre-triggered and update pre-triggered. Retries run on at most one
 * background thread at a time. That thread waits and then hands off to ScheduledScanTask, which
 * checks conditions again and starts the scan. Changes to the schedule settings re-register the
 * alarm.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleManager.ScheduleInfo;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.DeviceScanHelper;
import com.zenrivio.utils.McsRequests;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.storage.SettingsStorage;

import java.util.List;

/**
 * Manages schedule scan feature.
 */
@SuppressWarnings("unused")
final class ScheduleScanManager implements ScreenStateMonitor.ScreenStateListener,
        BatteryMonitor.StateListener,
        ConfigManager2.ConfigListener {

    // TIME
    private static final long MINUTE_MILLIS = 60 * 1000; // 1 minute
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS; // 1 hour
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS; // 1 day

    /**
     * This five-minute delay is used for screen-off retries and for the single screen-off
     * postponement. Retries after start-up or when charging begins use double this value.
     */
    private static final long MISSED_DELAY_MILLIS = MINUTE_MILLIS * 5; // 5 Minutes

    /**
     * A trigger that fires within this long after boot, as measured by
     * SystemClock.elapsedRealtime, is postponed by the same amount.
     */
    private static final long INSTALL_DELAY_MILLIS = MINUTE_MILLIS * 15; // 15 Minutes

    /**
     * Postponement applied while an update request is running.
     */
    private static final long MCS_UPDATE_DELAY_MILLIS = MINUTE_MILLIS * 10; // 10 Minutes

    // SCHEDULE

    private static final String SCHEDULE_ALARM_ID = "mfe.schedule.vsm.oss";

    // STATES

    private static final String IS_MISSED_SCAN = "oss_missed";

    /**
     * Set when a retry scan starts within five hours of the next interval alarm, so that
     * onScheduleTriggered consumes that alarm without scanning again.
     */
    private static final String IS_PRE_TRIGGERED = "oss_pre_triggered";

    /**
     * Defaults to true. When false, calcBatteryDelay skips its battery and recency checks and
     * returns 0.
     */
    private static final String BY_BATTERY_INFO = "oss_by_battery_info";

    /**
     * Set only after a pre-triggered update request has actually started. While it is set,
     * shouldPreTriggerUpdate returns false.
     */
    private static final String MCS_UPDATE_PRE_TRIGGERED = "schedule_update_pre_triggered";

    // IN ONE DAY
    private static final long IN_ONE_DAY = 23 * HOUR_MILLIS;

    /**
     * A scan gap of four days or more is the point at which a skipped scan is recorded as missed
     * instead of simply dropped.
     */
    private static final long IN_FOUR_DAYS = 4 * DAY_MILLIS;

    private static final String TAG = "ScheduleScanManager";

    private static final boolean LOG_ENABLE = true;

    private final Context context;

    /**
     * Guards the registered flag so that start and stop do not interleave.
     */
    private Object registerLock = new Object();

    /**
     * Serializes reads and writes of the three persisted flags within this instance.
     */
    private Object prefLock = new Object();

    /**
     * Records that the previous screen-off trigger was already pushed back five minutes, so
     * adjustDelay delays at most once in a row. The field lives only in memory, so it is false
     * again in a new process.
     */
    private boolean postponedOnce = false;

    private boolean registered = false;

    ScheduleScanManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The registered check makes repeated calls add each listener only once. The alarm is checked
     * and any missed scan queued before the screen listener is added.
     */
    void start() {
        synchronized (registerLock) {
            if (!registered) {
                ConfigManager2.getInstance(context).addListener(this);
                BatteryMonitor.getInstance(context).addStateListener(this);

                ensureScheduled();

                ScreenStateMonitor.getInstance(context).addListener(this);
                registered = true;
            }
        }
    }

    /**
     * Removes the same three listeners; the scan alarm registered with the scheduler is left in
     * place.
     */
    void stop() {
        synchronized (registerLock) {
            if (registered) {
                ConfigManager2.getInstance(context).removeListener(this);
                BatteryMonitor.getInstance(context).removeStateListener(this);
                ScreenStateMonitor.getInstance(context).removeListener(this);
                registered = false;
            }
        }
    }

    /**
     * postponeTime carries the decision: a positive value postpones by that many ms, a negative
     * value finishes without scanning, and zero starts a scan at once. For example, a trigger 10
     * minutes after boot gives 900000; adjustDelay leaves a positive value unchanged, so the alarm
     * is postponed 15 minutes.
     */
    void onScheduleTriggered(final int id, final ReminderCallback callback) {
        // id is ignored.

        final boolean logEnabled = (LOG_ENABLE && LogFacade.isLoggable(
                TAG, Log.DEBUG));

        long postponeTime = -1; // Invalid

        // The checks run in priority order and the first match decides; only the last branch looks
        // at battery and scan recency.
        if (isPreTriggered()) {
            setPreTriggered(false);
            postponeTime = -1;
            // The scan already ran ahead of this trigger; just reset the flag.
            if (logEnabled) {
                LogFacade.debug(TAG, "An scan is pretriggered");
            }
        } else {
            if (SystemClock.elapsedRealtime() <= INSTALL_DELAY_MILLIS) {
                postponeTime = INSTALL_DELAY_MILLIS;
            } else if (isMcsUpdateRunning()) {
                postponeTime = MCS_UPDATE_DELAY_MILLIS;
                if (logEnabled) {
                    LogFacade.debug(TAG, "An update is running when trigger schedule scan");
                }
            } else if (shouldPreTriggerUpdate()) {
                // The update request is started if the network is up, and the scan is retried five
                // minutes later. postponeTime stays positive even when no request could be
                // started.
                preTriggerMcsUpdate();
                postponeTime = MINUTE_MILLIS * 5;
                if (logEnabled) {
                    LogFacade.debug(TAG, "An update is pretriggered before trigger schedule scan");
                }
            } else if (isDeviceScanRunning()) {
                // A schedule, manual or initial scan already in progress stands in for this one:
                // the missed flag is cleared and postponeTime stays -1, so the alarm just
                // finishes.
                setMissedScan(false);
                if (logEnabled) {
                    LogFacade.debug(TAG, "An scan is running when trigger schedule scan");
                }
            } else {
                postponeTime = calcBatteryDelay();
            }
        }

        // This applies to every branch, including -1; adjustDelay only changes a value of 0,
        // according to screen state.
        postponeTime = adjustDelay(postponeTime);

        if (logEnabled) {
            LogFacade.debug(TAG, "postponeTime = " + postponeTime);
        }

        // With a null callback the decision and any flags set above still take effect, but no scan
        // starts.
        if (callback != null) {
            if (postponeTime > 0) {
                callback.postpone(postponeTime);
            } else if (postponeTime < 0) {
                callback.finish();
            } else {
                // The task is created before the start attempt because its construction takes the
                // wake lock that the scan listener callbacks later release.
                final ScheduledScanTask task = new ScheduledScanTask();
                final boolean scanStarted = startDeviceScan(task);

                if (scanStarted) {
                    setMissedScan(false);
                    callback.finish();
                    if (logEnabled) {
                        LogFacade.debug(TAG, "VSM Schedule scan started.");
                    }
                } else {
                    // When the start fails, the wake lock is released here and the alarm is
                    // retried in an hour; the missed flag keeps its current value.
                    task.releaseSustention(false);
                    callback.postpone(HOUR_MILLIS);
                    if (logEnabled) {
                        LogFacade.debug(TAG, "VSM Schedule scan start failed.");
                    }
                }
            }
        }
    }

    /**
     * Make sure the OSS scheduler alarm registered if it should be there.
     */
    private void ensureScheduled() {
        // The alarm is registered only when none exists under SCHEDULE_ALARM_ID, so a start leaves
        // an existing schedule untouched. A pending missed scan is retried ten minutes later
        // unless OssSwitch is false (it defaults to true).
        final ScheduleManagerDelegate scheduler =
                new ScheduleManagerDelegate(context);

        if (scheduler.get2(SCHEDULE_ALARM_ID) == null) {
            registerOssTrigger();
        }

        final ConfigManager2 cfg = ConfigManager2.getInstance(context);
        if (cfg.getBoolean("SETTINGS", "OssSwitch", true)) {
            retryMissedScan();
        }
    }

    /**
     * ConfigManager registered listener
     *
     * @param key   changed key
     * @param value changed value
     */
    @Override
    public void onConfigChanged(final String key, final String value) {

        // Any of these five schedule keys re-registers the alarm. Turning OssSwitch off also
        // clears the missed and scan pre-triggered flags.
        if ("OssSwitch".equals(key)
                || "OssInterval".equals(key)
                || "OssTriggerDate".equals(key)
                || "OssTriggerTime".equals(key)
                || "OssDecTraffic".equals(key)) {

            if ("OssSwitch".equals(key)
                    && Boolean.FALSE.equals(Boolean.valueOf(value))) {
                setMissedScan(false);
                setPreTriggered(false);
            }

            registerOssTrigger();
        }
    }


    /**
     * Register OSS trigger from the current schedule settings
     */
    private final void registerOssTrigger() {
        // isUpdate is false, so the scan keeps its exact configured seconds. Config changes call
        // this every time, while ensureScheduled calls it only when the alarm is absent.
        final ScheduleTrigger trigger =
                ScheduleManager.createTrigger(
                        ConfigManager2.getInstance(context).getTriggerConfig(),
                        false);

        final ScheduleManagerDelegate scheduler =
                new ScheduleManagerDelegate(context);

        scheduler.set2(SCHEDULE_ALARM_ID, trigger,
                new ScheduleScanReminder());
    }

    private boolean isDeviceScanRunning() {
        final DeviceScanManager.ScanEvent runningScan =
                DeviceScanHelper.getActiveScanTask(context);

        // Only ScanJob runs labelled schedule, manual or initial count; other jobs, or no active
        // event, report no scan running.
        return (runningScan != null
                && runningScan.getJob() instanceof ScanJob
                && ("DeviceScanSchedule".equals(((ScanJob) runningScan.getJob()).label)
                || "DeviceScanManual".equals(((ScanJob) runningScan.getJob()).label)
                || "DeviceScanInitial".equals(((ScanJob) runningScan.getJob()).label)));
    }

    private boolean isMcsUpdateRunning() {
        final McsUpdateMgr updater =
                (McsUpdateMgr) SdkRegistry.getInstance(context).get("sdk:McsUpdateMgr");
        return (updater.getRunningRequest() != null);
    }

    private boolean isScreenOff() {
        final PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isScreenOn();
    }

    /**
     * Calculate the delay for a scan trigger based on the battery info and the time
     * since last scan. The delay 0 means to scan now, negative value means to ignore this scan
     * and a positive value means to postpone the scan to a future time.
     *
     * @return the delay in milliseconds
     */
    private long calcBatteryDelay() {
        long delay = 0;

        final boolean logEnabled = (LOG_ENABLE && LogFacade.isLoggable(
                TAG, Log.DEBUG));

        // The flag defaults to true. When it is false, delay stays 0 and the scan goes ahead,
        // subject to adjustDelay.
        final boolean decidedByBatteryInfo =
                SettingsStorage.getBoolean(context, BY_BATTERY_INFO, true);

        if (logEnabled) {
            LogFacade.debug(TAG, "OSS_DECIDED_BY_BATTERY_INFO = " + decidedByBatteryInfo);
        }

        if (decidedByBatteryInfo) {
            long scanInterval = getTimeSinceLastScan();

            if (logEnabled) {
                LogFacade.debug(TAG, "scanInterval = " + scanInterval);
            }

            // A scan less than 23 hours ago means this one is skipped. A never-scanned device (-1)
            // or a gap of exactly 0 falls through to the battery check.
            if (scanInterval > 0 && scanInterval < IN_ONE_DAY) {
                delay = -1;
            } else {
                final BatteryMonitor.BatteryInfo battInfo =
                        BatteryMonitor.getInstance(context).getBatteryInfo2();

                if (logEnabled) {
                    LogFacade.debug(TAG, "battInfo = " + battInfo);
                }

                // Missing battery info does not block the scan here.
                if (battInfo == null) {
                    delay = 0;
                } else {
                    /*
                     * A low battery is one that is not plugged in and below 30%.
                     */
                    final int battLevel =
                            (int) ((battInfo.level * 1.0f / battInfo.scale) * 100);

                    final boolean lowBattery =
                            (0 == battInfo.plugged)
                                    && battLevel < 30;

                    if (lowBattery) {

                        // At this point scanInterval is -1, 0 or at least 23 hours. A gap from 0
                        // up to four days counts as recent and the scan is dropped; -1 does not
                        // count, so a never-scanned device is marked missed and postponed five
                        // hours.
                        final boolean scannedInFourDays =
                                (scanInterval < IN_FOUR_DAYS)
                                        && (scanInterval >= 0);

                        // Skip this scan if one ran in the last four days;
                        // otherwise mark it missed and postpone it.
                        if (scannedInFourDays) {
                            delay = -1;
                        } else {
                            setMissedScan(true);
                            delay = 5 * HOUR_MILLIS; // 5 Hours
                        }
                    } else { /* battery level is ok */
                        delay = 0;
                    }
                }
            }
        }

        return delay;
    }

    /**
     * Get the time since last scan. The number returned could be 0 if a scan
     * was ran at the moment this method is called. The returned value would be
     * 1000 if last scan was a second before this call and so on. If there has
     * never been a scan ever run on this device, a negative value would be
     * returned.
     *
     * @return the time since last scan in milliseconds.
     */
    private long getTimeSinceLastScan() {

        // LatestScanDate is read as epoch milliseconds. An empty, unparsable, zero or negative
        // value leaves the result at -1.
        long scanInterval = -1;

        final String lastScanTimeString =
                ConfigManager2.getInstance(context).getString("SCAN",
                        "LatestScanDate");

        long lastScanTime = -1;
        if (!TextUtils.isEmpty(lastScanTimeString)) {
            try {
                lastScanTime = Long.parseLong(lastScanTimeString);
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }

        if (lastScanTime > 0) {
            final long now = System.currentTimeMillis();
            // The absolute difference is used, so a stored time 2000 ms in the future still
            // returns 2000.
            if (now > lastScanTime) {
                scanInterval = (now - lastScanTime);
            } else {
                scanInterval = (lastScanTime - now);
            }
        }

        return scanInterval;
    }

    /**
     * True if a missed scan is pending, or if the next interval alarm is close enough for a scan
     * to run ahead of it.
     */
    private boolean isMissedOrPreTriggered() {
        return isMissedScan() || shouldPreTriggerScan();
    }

    private boolean isMissedScan() {
        // The flags are written as the strings true or false with setString and read back with
        // getBoolean.
        synchronized (prefLock) {
            return SettingsStorage.getBoolean(context, IS_MISSED_SCAN, false);
        }
    }

    boolean isUpdatePreTriggered() {

        synchronized (prefLock) {
            return SettingsStorage.getBoolean(context, MCS_UPDATE_PRE_TRIGGERED, false);

        }

    }

    void setUpdatePreTriggered(boolean pretriggered) {
        synchronized (prefLock) {
            SettingsStorage.setString(context, MCS_UPDATE_PRE_TRIGGERED, Boolean.toString(pretriggered));
        }

    }

    private void setMissedScan(boolean missedScan) {
        synchronized (prefLock) {
            SettingsStorage.setString(context, IS_MISSED_SCAN, Boolean.toString(missedScan));
        }
    }

    private boolean isPreTriggered() {
        synchronized (prefLock) {
            return SettingsStorage.getBoolean(context, IS_PRE_TRIGGERED, false);
        }
    }

    private void setPreTriggered(boolean preScanned) {
        synchronized (prefLock) {
            SettingsStorage.setString(context, IS_PRE_TRIGGERED, Boolean.toString(preScanned));
        }
    }




    /**
     * This is looser than the 30% scan threshold. Null info counts as fine, and being plugged in
     * or above 15% passes; exactly 15% while unplugged fails.
     */
    private boolean isBatteryOkForUpdate() {

        final BatteryMonitor.BatteryInfo battInfo = BatteryMonitor.getInstance(context).getBatteryInfo2();

        if (battInfo == null) return true;
        final int scale = battInfo.scale;

        final int level = battInfo.level;
        /*
         * The battery is ok when it is plugged in or above 15%.
         */
        final int battLevel = (int) ((level * 1.0f / scale) * 100);

        return (battInfo.plugged != 0) || battLevel > 15;

    }




    /**
     * This reads the update alarm mfe.schedule.vsm.osu, not the scan alarm. It returns true when
     * that alarm uses an IntervalTrigger whose next time is within five hours, including a time
     * already past, where the difference is negative.
     */
    private boolean shouldPreTriggerUpdate() {

        if (isUpdatePreTriggered() || !isBatteryOkForUpdate()){

            LogFacade.debug(TAG, "MCS update is pre-triggered already or battery level is too low, should not pre-triggered now");

            return false;
        }

        final ScheduleManagerDelegate scheduler =
                new ScheduleManagerDelegate(context);
        final ScheduleInfo schedule = scheduler.get2("mfe.schedule.vsm.osu");

        if (schedule.trigger instanceof IntervalTrigger) {

            final long preTriggerInterval = 5 * 60 * 60 * 1000; // 5 Hours



            final long nextTriggerInterval =
                    schedule.nextTime - System.currentTimeMillis();

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "preTriggerInterval is " + preTriggerInterval);
                LogFacade.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
                LogFacade.debug(TAG, "schedule is " + schedule);
            }

            if (nextTriggerInterval <= preTriggerInterval) {

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "pre-trigger the upcoming schedule update");
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Does nothing without a connected active network. The update flag is set only when
     * startUpdate returns non-null, so a refused request can be tried again on a later alarm.
     */
    private void preTriggerMcsUpdate() {

        final NetworkManagerDelegate nd = new NetworkManagerDelegate(context);

        NetworkInfo ni = nd.getActiveNetworkInfo();

        if(ni != null && ni.isConnected()){

            LogFacade.debug(TAG, "network is connected, pre-trigger MCS update");

            final ConfigManager2 cfg = ConfigManager2.getInstance(context);
            final McsRequests.McsUpdateRequest request = new McsRequests.McsUpdateRequest("UpdateSchedule", 2, cfg.getUpdateSite(), cfg.getUpdateKey(), null);
            final McsUpdateMgr updater = (McsUpdateMgr) SdkRegistry.getInstance(context).get("sdk:McsUpdateMgr");

            if (updater != null && updater.startUpdate(request, null) != null) {

                setUpdatePreTriggered(true);

                LogFacade.debug(TAG, "set MCS update pre-triggered state to true");

            }

        }

    }

    /**
     * Four conditions are required. The vsm attributes must exist (absent attributes disable this
     * even though the key defaults to true), and no earlier pre-trigger may be pending. The scan
     * alarm must be registered, and it must be an IntervalTrigger due within five hours. For
     * example, an alarm 3 hours away gives 10800000, which is at most 18000000, so the result is
     * true.
     */
    private boolean shouldPreTriggerScan() {

        boolean preTriggered = false;

        Attributes attrs =
                new AttributesManagerDelegate(context).getAttributes("com.zenrivio.vsm");

        boolean shouldCheck = (attrs != null)
                && attrs.getBoolean("enableSchedulePretrigger", true);

        if (!shouldCheck) {
            return false;
        }

        // Only one pre-trigger for one scheduled scan.
        if (isPreTriggered()) {
            return false;
        }

        final ScheduleManagerDelegate scheduler =
                new ScheduleManagerDelegate(context);

        final ScheduleInfo schedule = scheduler.get2(SCHEDULE_ALARM_ID);
        if (schedule == null) {
            return false;
        }

        /*
         * Enable schedule pre-trigger only if the next schedule is at most
         * 5 hours away.
         */
        final long preTriggerInterval = 5 * 60 * 60 * 1000; // 5 Hours

        if (schedule.trigger instanceof IntervalTrigger) {

            final long nextTriggerInterval =
                    schedule.nextTime - System.currentTimeMillis();

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "preTriggerInterval is " + preTriggerInterval);
                LogFacade.debug(TAG, "nextTriggerInterval is " + nextTriggerInterval);
                LogFacade.debug(TAG, "schedule is " + schedule);
            }

            if (nextTriggerInterval <= preTriggerInterval) {

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "pre trigger the next schedule scan");
                }
                preTriggered = true;
            }
        }

        return preTriggered;
    }

    private void retryMissedScan() {

        // Only the missed flag is checked here, not the pre-trigger case that checkMissedScan also
        // covers.
        if (isMissedScan()) {
            startScanThread(MISSED_DELAY_MILLIS * 2); // 10 minutes
        }
    }

    /**
     * Only a delay of 0 is changed. With the screen off, the first such trigger is pushed back
     * five minutes and postponedOnce is set; the next one scans and clears the flag, and any
     * nonzero delay also clears it. With the screen on, the scan is dropped (-1). If the last scan
     * is four or more days old, or there never was one, the missed flag is set so a later
     * screen-off or charging event retries it.
     */
    private long adjustDelay(long delay) {

        if (isScreenOff()) {
            if (!postponedOnce && delay == 0) {
                postponedOnce = true;
                delay = MISSED_DELAY_MILLIS;
            } else {
                postponedOnce = false;
            }
        } else { /* Screen is on */

            postponedOnce = false;

            if (delay == 0) { /* Screen is on now, cancel the scan */

                delay = -1;
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "An scheduled scan is ignored since the screen is on");
                }

                long scanInterval = getTimeSinceLastScan();

                if (scanInterval >= IN_FOUR_DAYS || scanInterval < 0) {
                    setMissedScan(true);
                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                        LogFacade.debug(TAG, "set missed scan.");
                    }

                }

            }
        }

        return delay;
    }

    /**
     * Returns false when no scan manager is registered or startScan returns no event. The filter
     * accepts only events of jobs labelled DeviceScanSchedule, the same label given to the job
     * built below.
     */
    private boolean startDeviceScan(DeviceScanManager.DeviceScanListener scanListener) {

        boolean start = false;

        final SdkRegistry sdk = SdkRegistry.getInstance(context);

        DeviceScanManager mgr = (DeviceScanManager) sdk.get("sdk:DeviceScanMgr");
        if (mgr != null) {
            mgr.addEventFilter(new DeviceScanManager.ScanEventFilter() {
                @Override
                public boolean accept(DeviceScanManager.ScanEvent event, boolean started) {
                    return (event != null) && (event.getJob() instanceof ScanJob)
                            && ("DeviceScanSchedule".equals(((ScanJob)
                            event.getJob()).label));
                }
            }, false);

            final ConfigManager2.ScanConfig scfg =
                    ConfigManager2.getInstance(context)
                            .getScanConfig();

            final DeviceScanManager.ScanEvent event =
                    mgr.startScan(DeviceScanHelper.buildDeviceScanJob(context, "DeviceScanSchedule", scfg), scanListener);

            start = (event != null);
        }

        return start;

    }

    /**
     * Spin up a thread and then run a new missed scan task. If a scan thread
     * already exists, then this is a no-op.
     */
    private void startScanThread(final long delay) {
        // threadLock makes the null check and the assignment atomic, so at most one retry thread
        // exists. The thread clears the field itself, either after a failed readiness check or at
        // the end of ScheduledScanTask.run.
        synchronized (threadLock) {

            if (scanThread != null) {

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "a scan thread is exist, should not run scan");
                }

                return;
            }

            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    ScheduledScanTask scheduledScanTask = new ScheduledScanTask();


                    // Readiness is checked before the wait and again in run after it, since
                    // battery or screen state can change in between.
                    if (!scheduledScanTask.isDeviceReadyForScan()) {


                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "the schedule device status is failed before start, should not run scan");
                        }

                        clearScanThread();

                    } else {

                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "scan thread sleep. ");
                        }

                        // An interrupt ends the wait early, and the task still runs.
                        try {
                            Thread.sleep(delay);
                        } catch (final InterruptedException ie) {
                            // Ignore
                        }

                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "scan thread wake up");
                        }
                        scheduledScanTask.run();
                    }

                }
            });
            scanThread.setPriority(Thread.MIN_PRIORITY);
            scanThread.start();

        }
    }

    private void clearScanThread() {

        synchronized (threadLock) {
            scanThread = null;
        }
    }

    /**
     * Non-null while a retry thread is waiting or running; it is read and written only under
     * threadLock.
     */
    private Thread scanThread = null;

    private Object threadLock = new Object();

    /**
     * Screen Off detection.
     *
     * @param screenOn
     */
    @Override
    public void onScreenChanged(boolean screenOn) {

        // A screen-off event retries any pending missed or pre-triggered scan five minutes later;
        // a screen-on event is ignored.
        if (!screenOn) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "screen is off");
            }

            checkMissedScan(MISSED_DELAY_MILLIS);
        }
    }

    /**
     * Being charged
     */
    @Override
    public void onCharging() {

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "onPowerConnected");
        }

        // Charging retries pending scans after ten minutes.
        checkMissedScan(MISSED_DELAY_MILLIS * 2);
    }

    /**
     * not being charged, do nothing.
     */
    @Override
    public void onDischarging() {

    }

    private void checkMissedScan(long delay) {
        if (isMissedOrPreTriggered()) {

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "check the missed or pretrigger schedule scan");
            }

            startScanThread(delay);
        }
    }

    /**
     * Serves both as the retry thread's body and as the listener for the scan it starts. Each
     * instance acquires a wake lock when constructed, passing 30 minutes in milliseconds. The lock
     * is released on scan finish or cancel, or by run when no scan starts.
     */
    private final class ScheduledScanTask
            implements DeviceScanManager.DeviceScanListener, Runnable {

        private final SustentionLock sustentionLock =
                new SustentionManagerDelegate(context)
                        .acquireWakeLock(
                                1,
                                30 * MINUTE_MILLIS,
                                "ScheduleScanManager");

        @Override
        public void onObjectScanStarted(DeviceScanManager.ScanEvent event, ScanObj scan) {

        }

        @Override
        public void onThreatDetected(DeviceScanManager.ScanEvent event, ScanResult2 result) {

        }

        @Override
        public void onScanFinished(DeviceScanManager.ScanEvent event, int status, List<ScanResult2> threats) {
            releaseSustention(true);
        }

        @Override
        public void onScanCanceled(DeviceScanManager.ScanEvent event) {
            releaseSustention(false);
        }

        @Override
        public void onObjectScanFinished(DeviceScanManager.ScanEvent event, ScanObj scan, int eod) {

        }

        @Override
        public void onScanStarted(DeviceScanManager.ScanEvent event) {

        }

        /**
         * Stricter than calcBatteryDelay: null battery info means not ready. The device is ready
         * only when plugged in or at 30% or more, and the screen is off. For example, 29%
         * unplugged is refused, while 30% unplugged with the screen off is accepted.
         */
        public boolean isDeviceReadyForScan() {

            final boolean logEnabled = (LOG_ENABLE && LogFacade.isLoggable(
                    TAG, Log.DEBUG));

            boolean started = false;

            final BatteryMonitor.BatteryInfo battInfo =
                    BatteryMonitor.getInstance(context)
                            .getBatteryInfo2();

            if (battInfo == null) {
                if (logEnabled) {
                    LogFacade.debug(TAG, "Scan ignored becasue battery info is null.");
                }
            } else {
                /*
                 * A low battery is one that is not plugged in and below 30%.
                 */
                final int battLevel =
                        (int) ((battInfo.level * 1.0f / battInfo.scale) * 100);

                final boolean shouldStart =
                        (0 != battInfo.plugged)
                                || battLevel >= 30;


                if (!shouldStart) {

                    if (logEnabled) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("Scan ignored becasue ").append(battInfo.toString());
                        LogFacade.debug(TAG, builder.toString());
                    }
                } else if (!isScreenOff()) {
                    if (logEnabled) {
                        LogFacade.debug(TAG, "Scan ignored since screen is on");
                    }
                } else {
                    started = true;
                }


            }

            return started;

        }

        private void releaseSustention(boolean finished) {
            // Skips the release when acquireWakeLock returned null.
            if (null != sustentionLock) {
                sustentionLock.release(context);
            }
        }


        /**
         * The checks run in order: device ready, no schedule, manual or initial scan running, no
         * update running, and no scan in the last 23 hours. A device that has never scanned counts
         * as due.
         */
        @Override
        public void run() {

            final boolean logEnabled = (LOG_ENABLE && LogFacade.isLoggable(
                    TAG, Log.DEBUG));

            boolean started = false;

            if (!isDeviceReadyForScan()) {
                if (logEnabled) {
                    LogFacade.debug(TAG, "Scan ignored becasue device status is not matched.");
                }
            } else if (isDeviceScanRunning()) {
                // Ignore
                if (logEnabled) {
                    LogFacade.debug(TAG, "Scan ignored becasue a scan already ran.");
                }
            } else if (isMcsUpdateRunning()) {
                // Ignore
                if (logEnabled) {
                    LogFacade.debug(TAG, "Scan ignored becasue a update is running.");
                }
            } else {
                long timeSinceLastScan = getTimeSinceLastScan();
                if (timeSinceLastScan > 0 && timeSinceLastScan < IN_ONE_DAY) {
                    // Ignore
                    if (logEnabled) {
                        LogFacade.debug(TAG, "Scan ignored because a scan happens in one day.");
                    }
                } else {
                    if (logEnabled) {
                        LogFacade.debug(TAG, "Scan is started by a schedule scan task.");
                    }
                    started = startDeviceScan(this);
                }
            }

            if (!started) {
                releaseSustention(false);
            } else {
                // A started scan clears the missed flag. If the next interval alarm is within five
                // hours, the pre-trigger flag is set so onScheduleTriggered consumes that alarm
                // without scanning again.
                setMissedScan(false);
                if (shouldPreTriggerScan()) {
                    setPreTriggered(true);
                }
                if (logEnabled) {
                    LogFacade.debug(TAG, "Scan started");
                }
            }

            // Cleared last, whether or not a scan started, so a later screen or charging event can
            // create a new thread.
            clearScanThread();

        }
    }


    /**
     * Returns the scheduler's next time for the scan alarm, or Long.MAX_VALUE when none is
     * registered, which is later than any real time.
     */
    public long getNextTriggerTime() {

        final ScheduleManagerDelegate scheduler =
                new ScheduleManagerDelegate(context);

        final ScheduleInfo schedule = scheduler.get2(SCHEDULE_ALARM_ID);

        if (schedule != null) {
            return schedule.nextTime;
        } else {
            return Long.MAX_VALUE;
        }

    }


}
