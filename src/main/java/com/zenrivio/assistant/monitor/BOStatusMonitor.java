/*
 * Tracks the battery optimization status for the floating window and pushes it into the shared
 * StatusManager under the battery_optimize uri. While activated it listens to RemainTimeManager
 * for remaining-time and charging events, and each event recomputes the status through
 * updateStatus. The status is Reminding only while discharging and when either the remaining time
 * is below the stored threshold or the battery is low; an inactive monitor is always Safe.
 * Deactivation removes both listeners, publishes a fresh status and then calls cleanUp.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.storage.BatteryAdvisorStorage;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryStateListener;
import com.zenrivio.remaintimelib.listener.TimeListener;
import com.zenrivio.resources.ResourceIds;

public class BOStatusMonitor extends FeatureStatusMonitor implements BatteryStateListener, TimeListener {
    /**
     * Application context, kept so the monitor does not hold on to whatever context it was built
     * with.
     */
    private Context context;
    // 1 while charging, 2 while discharging
    private int chargingState = 2;

    public BOStatusMonitor(Context context, int featureId) {
        super(context, featureId);
        this.context = context.getApplicationContext();
        // An initial status is published at construction, before any listener is registered.
        updateStatus();
    }

    @Override
    public String getSettingsKey(Context context) {
        return context.getString(ResourceIds.string.feature_bo);
    }

    private void updateStatus() {
        StatusManager.Status status = getStatus();
        StatusManager.Status s = StatusManager.getInstance(context).getStatusForUri("battery_optimize");
        // StatusManager is written only when the computed status differs from the stored one, but
        // notifyStatusChanged runs on every call.
        if (status != null && s != status) {
            if (LogFacade.isLoggable("BOStatusMonitor", 3)) {
                LogFacade.debug("BOStatusMonitor", "BO monitor updateStatus from " + s + " to " + status);
            }

            StatusManager.getInstance(context).updateStatus("battery_optimize", status);
        }
        super.notifyStatusChanged();
    }

    @Override
    protected void onActivated() {
        RemainTimeManager.getInstance(context).addTimeListener(this);
        RemainTimeManager.getInstance(context).addBatteryStateListener(this);
        updateStatus();
    }

    @Override
    protected void onDeactivated() {
        RemainTimeManager.getInstance(context).removeTimeListener(this);
        RemainTimeManager.getInstance(context).removeBatteryStateListener(this);
        // The status is recomputed after both listeners are removed and before cleanUp, so
        // StatusManager holds a current value once the monitor stops listening.
        updateStatus();
        cleanUp();
    }

    @Override
    public StatusManager.Status getStatus() {
        StatusManager.Status status;
        if (!isActive()) {
            if (LogFacade.isLoggable("BOStatusMonitor", 3)) {
                LogFacade.debug("BOStatusMonitor", "update the status to safe!");
            }
            status = StatusManager.Status.Safe;
        } else {
            long remainTime = this.getRemainTime();
            boolean isBatteryLow = RemainTimeManager.getInstance(context).isBatteryLow();
            if (LogFacade.isLoggable("BOStatusMonitor", 3)) {
                LogFacade.debug("BOStatusMonitor", "the remain time is " + remainTime);
                LogFacade.debug("BOStatusMonitor", "the battery low  is " + isBatteryLow);
            }
            long remindTime = BatteryAdvisorStorage.getRemainTimeThreshold(context);
            // Example: discharging with a remaining time of 20 against a threshold of 30 gives
            // Reminding; the same numbers while charging give Safe, and a low battery alone is
            // enough while discharging.
            status = (chargingState == 2)
                    && (remainTime < remindTime || isBatteryLow) ?
                    StatusManager.Status.Reminding : StatusManager.Status.Safe;
        }
        return status;
    }

    @Override
    public void onChargingCompleted() {
        LogFacade.debug("BOStatusMonitor", "onChargingCompleted...");
        // Charging completed is treated like charging, so reminders stay off until a discharge
        // event arrives.
        chargingState = 1;
        updateStatus();
    }

    @Override
    public void onDischarging(long time, int level) {
        LogFacade.debug("BOStatusMonitor", "onDischarging...");
        chargingState = 2;
        updateStatus();
    }

    @Override
    public void onCharging(long time, int level) {
        LogFacade.debug("BOStatusMonitor", "onCharging...");
        chargingState = 1;
        updateStatus();
    }

    @Override
    public void onBatteryStateChanged(boolean isHealthy) {
        // Only recomputes the status; chargingState keeps its last value.
        updateStatus();
    }

    public long getRemainTime() {
        return RemainTimeManager.getInstance(context).getRemainTime();
    }
}
