/*
 * Computes one observable status line, a color-tagged HTML snippet plus a risk level, from battery
 * remaining-time, running-process and storage checks, and sends charge reminders or resets to a
 * paired wearable. start() registers this object with the feature, remaining-time and
 * process-killer sources; their callbacks all lead into updateStatus(), which recomputes
 * everything and notifies observers only when the text or level changes. start() and stop() are
 * counted, so teardown happens only once the starts have been matched by stops. Battery callbacks
 * record the latest battery state under stateLock, and getStatus() returns copies under the same
 * lock.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.storage.BatteryAdvisorStorage;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.feature.FeatureListener;
import com.zenrivio.feature.FeatureManager;
import com.zenrivio.mc.data.MemoryCleanConfig;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryListener;
import com.zenrivio.remaintimelib.listener.TimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.sc.StorageCleanManager;
import com.zenrivio.sc.utils.StorageUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.wearable.utils.WearableDataSender;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryStatusManager extends Observable implements ProcessKiller.Listener, FeatureListener,
        BatteryListener, TimeListener {

    private static final String TAG = "SOStatusManager";
    // battery states reported by the remaining time listeners
    private static final int STATE_ESTIMATING = 1;
    private static final int STATE_PLUGGED = 2;
    private static final int STATE_FULL = 3;
    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * object.
     */
    private static volatile BatteryStatusManager instance = null;
    private Context appContext = null;
    /**
     * Guards batteryState writes and status reads done by the battery callbacks and getStatus().
     */
    private Object stateLock = new Object();
    private Timer memCheckTimer;
    /**
     * Stays -1 until the memory feature is found enabled and the count is first read.
     */
    private int processCount = -1;
    private StatusInfo status = new StatusInfo();
    private int startCount = 0; // number of start() calls not yet matched by stop()
    private boolean started = false;
    /**
     * Starts true so the first pass through the optimized branch sends one reset to the wearable.
     */
    private boolean reminderPending = true;
    private boolean syncEnabled = false;
    /**
     * Until a battery callback arrives, updateStatus() goes past the estimating and full branches
     * to the low or optimized check.
     */
    private int batteryState = STATE_PLUGGED;

    private BatteryStatusManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; context arguments passed on later calls are
     * ignored.
     */
    public static BatteryStatusManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BatteryStatusManager.class) {
                if (instance == null) {
                    instance = new BatteryStatusManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The FeatureGroup is rebuilt on every call, so the result follows the current settings rather
     * than those at start().
     */
    private boolean isFeatureEnabled(int featureGroupId) {
        FeatureGroup group = new FeatureGroup(appContext, appContext.getString(featureGroupId));
        return group.anyFeatureEnabled();
    }

    /**
     * Snapshot of the status; the copy constructor lets observers and getStatus() callers hold
     * values that later updates do not change.
     */
    public static class StatusInfo {
        /**
         * risk level of the status
         */
        RiskLevel level = RiskLevel.Safe;
        /**
         * text to be displayed
         */
        String text = "";

        public StatusInfo() {
        }

        public StatusInfo(StatusInfo status) {
            this.text = status.text;
            this.level = status.level;
        }

    }

    private void updateStatus() {
        boolean boTaskSafe = true;
        boolean memHealthIsSafe = true;
        boolean sCSafeStatus = true;
        String boTask = "";

        // Branch order sets precedence: estimating, then fully charged, then low battery, then
        // optimized.
        if (isFeatureEnabled(R.string.feature_bo)) {
            RemainTimeManager manager = RemainTimeManager.getInstance(appContext);
            long hoursLeft = manager.getRemainingTime();
            boolean outOfBattery = manager.isBatteryLow();
            long threshold = BatteryAdvisorStorage.getRemindThreshold(appContext);
            boolean charged = batteryState == STATE_FULL;
            if (batteryState == STATE_ESTIMATING) {
                boTask = appContext.getString(R.string.estimating_notification_text);
            } else if (charged) {
                boTask = appContext.getString(R.string.battery_fully_charged_desc);
            } else if ((hoursLeft > 0 && hoursLeft <= threshold) || outOfBattery) {
                boTask = appContext.getString(R.string.charge_your_device);
                reminderPending = true;
                boTaskSafe = false;
                // Runs on every update while the battery stays low, so the wearable can be sent
                // the reminder repeatedly.
                sendIfSyncEnabled();
            } else {
                boTask = appContext.getString(R.string.so_remind_optimized);
                // The reset goes out once per change from the reminder state to the optimized
                // state, because reminderPending is cleared here and set again only by a new
                // reminder.
                if (reminderPending) {
                    sendResetToWearable();
                    reminderPending = false;
                }
            }
        }

        if (isFeatureEnabled(R.string.feature_mc)) {
            processCount = ProcessKiller.getInstance(appContext).getRunningProcessCount();
            // The count must stay strictly below the threshold: with a threshold of 20, 20 running
            // processes already count as unsafe.
            if (processCount < MemoryCleanConfig.getThreshold(appContext)) {
                memHealthIsSafe = true;
            } else {
                memHealthIsSafe = false;
            }
        }

        if (isFeatureEnabled(R.string.feature_sc)) {
            int usedStoragePercent = StorageUtils.getUsedStoragePercent(appContext);
            // Free space is derived as 100 minus the used percent; at 92% used and a threshold of
            // 10, free is 8, which is at most 10, so storage is unsafe.
            if ((100 - usedStoragePercent) <= StorageCleanManager.getLowStorageThreshold(appContext)){
                sCSafeStatus = false;
            }else{
                sCSafeStatus = true;
            }
        }

        // When the battery is fine but memory or storage is not, the battery text is replaced by
        // the not-optimized message.
        if (boTaskSafe && (!memHealthIsSafe || !sCSafeStatus)) {
            boTask = appContext.getString(R.string.so_remind_not_optimize);
        }

        RiskLevel level = RiskLevel.Safe;
        int resourceID = R.color.text_safe;
        if ((!memHealthIsSafe) || (!boTaskSafe) || (!sCSafeStatus)) {
            level = RiskLevel.Reminding;
            resourceID = R.color.text_reminder;
        }
        String message;
        String text = boTask;
        if (!TextUtils.isEmpty(text)) {
            Resources rs = appContext.getResources();
            // The mask strips alpha: a resource color of 0xFF33AA00 becomes 0x33AA00 and formats
            // as "#33AA00".
            int color = 0x00FFFFFF & rs.getColor(resourceID);

            message = String.format("<font color=\"#%06X\">%s</font> ", color, text);

        } else {
            // No text means nothing to show, so the level is forced back to Safe even if a check
            // failed.
            message = "";
            level = RiskLevel.Safe;
        }

        // Observers are notified only on a real change, and they get a copy rather than the live
        // status object.
        if (!message.equals(status.text) || !status.level.equals(level)) {
            status.level = level;
            status.text = message;
            setChanged();
            notifyObservers(new StatusInfo(status));
        }

    }

    /**
     * Posts action 0 with the formatted remaining time under the "/notification/" path.
     */
    private void sendDataToWearable() {
       WearableDataSender wearableManager = WearableDataSender.getInstance();

       PutDataMapRequest request = PutDataMapRequest.create("/notification/");
       request.getDataMap().putInt("action", 0);
       request.getDataMap().putString("content", getHoursLeftText());
       wearableManager.send(appContext, request);

       LogFacade.debug(TAG,"sending Data");

    }

    /**
     * Same path as the reminder, but action 7 with no content.
     */
    private void sendResetToWearable() {

        WearableDataSender wearableManager = WearableDataSender.getInstance();
        PutDataMapRequest request = PutDataMapRequest.create("/notification/");
        final int SO_DELETE_NOTIFICATION = 7;
        request.getDataMap().putInt("action", SO_DELETE_NOTIFICATION);
        wearableManager.send(appContext, request);


    }

    /**
     * The remaining-time value is passed to TimeFormatter and the result is appended after the
     * localized prefix.
     */
    private String getHoursLeftText() {

        RemainTimeManager systemStatus = RemainTimeManager.getInstance(appContext);
        long sec = systemStatus.getRemainingTime();
        TimeFormatter formatter = new TimeFormatter(0L);
        formatter.setTime(sec);
        String textLeftTime = formatter.format(appContext);

        return appContext.getString(R.string.so_ba_entry_hour_left) + textLeftTime;
    }

    /**
     * The wear low-battery setting is re-read on every call, so a changed setting takes effect on
     * the next low-battery update.
     */
    private void sendIfSyncEnabled() {
        syncEnabled = StateManager.getInstance(appContext).isWearLowBattery();
        if (syncEnabled && MSSComponentConfig.EBO.isAvailable(appContext)) {
            sendDataToWearable();
        }
    }

    @Override
    public void onMemoryChanged() {
        updateStatus();
    }

    /**
     * Only the first call after a full stop registers listeners and the timer; later calls just
     * raise startCount.
     */
    public synchronized void start() {
        startCount++;
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "mStartCount =  " + startCount);
        }
        if (!started) {
            started = true;

            new FeatureManager(appContext).addListener(this);
            if (isFeatureEnabled(R.string.feature_bo)) {
                RemainTimeManager manager = RemainTimeManager.getInstance(appContext);
                manager.addListener((TimeListener) this);
                manager.addListener((BatteryListener) this);
            }

            if (isFeatureEnabled(R.string.feature_mc)) {
                processCount = ProcessKiller.getInstance(appContext).getRunningProcessCount();
                ProcessKiller.getInstance(appContext).addListener(this);

                // First run comes after 60 seconds, then repeats every 60 seconds on the timer's
                // own thread.
                memCheckTimer = new Timer("Mem check timer");
                memCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        processCount = ProcessKiller.getInstance(appContext).getRunningProcessCount();
                    }
                }, 60 * 1000L, 60 * 1000L);
            }

            // Computes an initial status so observers have a value before any callback fires.
            updateStatus();
            LogFacade.debug(TAG, "Started ");
        }
    }



    @Override
    public void onDischargeSample(long curBatPercent, int timeHourLeft) {
        // The state write and the recompute happen under one lock so another battery callback
        // cannot change the state in between.
        synchronized (stateLock) {
            batteryState = STATE_ESTIMATING;
            updateStatus();
        }
    }

    @Override
    public void onBatteryLowChanged(boolean batteryLow) {
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "onBatteryLowChanged = " + batteryLow);
        }
        updateStatus();
    }

    /**
     * Teardown happens only when this call brings startCount to zero or below while started.
     */
    public synchronized void stop() {
        startCount--;
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "mStartCount =  " + startCount);
        }


        if (started) {
            if (startCount <= 0) {
                started = false;

                new FeatureManager(appContext).removeListener(this);
                RemainTimeManager.getInstance(appContext).removeListener((TimeListener) this);

                if (memCheckTimer != null) {
                    memCheckTimer.cancel();
                    memCheckTimer = null;
                }

                ProcessKiller.getInstance(appContext).removeListener(this);
                LogFacade.debug(TAG, "Stopped ");
            }
        }
    }

    @Override
    public void onChargingSample(long curBatPercent, int timeHourLeft) {
        synchronized (stateLock) {
            batteryState = STATE_PLUGGED;
            updateStatus();
        }
    }

    /**
     * Returns a copy taken under stateLock, so callers cannot alter the shared status.
     */
    public StatusInfo getStatus() {
        synchronized (stateLock) {
            return new StatusInfo(status);
        }
    }

    @Override
    public void onStateChanged() {
        updateStatus();
    }

    /**
     * Each tick marks the battery as fully charged before recomputing.
     */
    @Override
    public void onTick() {
        synchronized (stateLock) {
            batteryState = STATE_FULL;
            updateStatus();
        }
    }

}
