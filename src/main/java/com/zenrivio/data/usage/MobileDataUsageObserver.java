/*
 * Watches mobile data use in the current billing cycle and raises a one-time notification once use
 * passes a set share of the monthly allowance. Cycle use is the stored total read when the cycle
 * starts plus deltas reported by TrafficTracker. Setting changes and usage reports arrive through
 * the two listener callbacks and run a check or a full cycle reset on the BackgroundExecutor. A
 * persisted flag keeps the notification from repeating until use drops back below the limit, the
 * limit changes or a new cycle begins. start must run once to load the cycle and register both
 * listeners.
 */
package com.zenrivio.data.usage;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.zenrivio.data.manager.DataUsageManager;
import com.zenrivio.data.sdk.DateUtils;
import com.zenrivio.data.sdk.PackageUtils;
import com.zenrivio.data.sdk.TrafficTracker;
import com.zenrivio.data.sdk.UsageListener;
import com.zenrivio.data.storage.DataSettings;
import com.zenrivio.feature.FeatureManager;
import com.zenrivio.notificationtray.NotificationData;
import com.zenrivio.notificationtray.NotificationMark;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

public class MobileDataUsageObserver implements Storage.Listener, UsageListener {
    private static Object instanceLock = new Object();
    private static MobileDataUsageObserver instance = null;

    private static final String TAG = "MobileDataUsageObserver";
    private Context context = null;

    /**
     * Usage reported since baseUsage was read; zeroed at each cycle reset.
     */
    private long deltaUsage = 0;
    private long baseUsage = 0;
    /**
     * Alert level from readThreshold; -1 or 0 turns alerts off.
     */
    private long threshold = 0;

    /**
     * Cycle bounds as date strings; the end is the start plus one month.
     */
    private String cycleStart = "";
    private String cycleEnd = "";

    private MobileDataUsageObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null only when no instance exists yet and context is null; after creation the
     * context argument is ignored.
     */
    public static MobileDataUsageObserver getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null) {
                    return null;
                }
                instance = new MobileDataUsageObserver(context);
                LogFacade.info(TAG, "New MobileDataUsageObserver instance");
            }
            return instance;
        }
    }

    private static String nextCycleDate(String date) {
        // Date.valueOf requires year-month-day with dashes, which is why the start date is
        // normalized first.
        long cycle = Date.valueOf(date).getTime();
        Calendar rightNow = Calendar.getInstance(Locale.US);
        rightNow.setTimeInMillis(cycle);
        // Calendar clamps to the month's end, so a start on day 31 moves to the last day of a
        // shorter following month.
        rightNow.add(Calendar.MONTH, 1);
        return DateUtils.format("yyyy-MM-dd", rightNow).toString();
    }

    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            resetForNewCycle();
        }
    };

    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Waits about two seconds before checking; an interrupt is ignored and the check still
            // runs.
            try {Thread.sleep(2000);} catch (Exception e) {}
            checkThreshold();
        }
    };

    private long readThreshold() {
        long bandwidth = DataSettings.getLong(this.context, "monthly_bandwidth", -1);
        int percent = DataSettings.getInt(this.context, "notify_threshold", 0);
        long alertUsage = -1;
        // Multiplying before dividing keeps the fraction: a bandwidth of 2000 with 80 percent
        // gives 160000 / 100 = 1600. A missing bandwidth or a zero percent gives -1.
        if (bandwidth != -1 && percent != 0) {
            alertUsage = bandwidth * percent/ 100L;
        }
        return alertUsage;
    }

    private long readTotalUsage() {
        return DataUsageManager.getInstance(this.context).queryUsage("Total",
                this.cycleStart, this.cycleEnd).totalUsage;
    }

    /**
     * The cycle is recomputed before the base is read, because readTotalUsage queries between the
     * cycle bounds.
     */
    private void resetForNewCycle() {
        LogFacade.debug(TAG, "resetForNewCycle");
        updateCycle();
        this.baseUsage = readTotalUsage();
        this.deltaUsage = 0;
        // Hiding and clearing the flag first lets a cycle that starts already over the limit
        // notify again.
        hideNotify();
        clearNotified();
        checkThreshold();
    }

    private void updateCycle() {
        int startDay = DataSettings.getInt(this.context, "start_day", 1);
        this.cycleStart = PackageUtils.getCycleStartDate(startDay);
        this.cycleStart = PackageUtils.normalizeDate(this.cycleStart);
        this.cycleEnd = nextCycleDate(this.cycleStart);
    }

    private void checkThreshold() {
        long usage = this.baseUsage + this.deltaUsage;
        // With no threshold set, usage is never compared and any shown notification is hidden.
        if (this.threshold > 0 && usage > this.threshold) {
            // The persisted flag makes the notification appear once per crossing, even across
            // process restarts.
            if (!isNotified()) {
                showNotify();
                markNotified();
            }
        } else {
            hideNotify();
            clearNotified();
        }
    }

    private void showNotify() {
        LogFacade.debug(TAG, "showNotify");
        // When the feature is off, any earlier notification is removed instead of shown.
        if (new FeatureManager(this.context).isFeatureEnabled("dm")) {
            int percent = DataSettings.getInt(this.context, "notify_threshold", 0);
            String message = this.context.getString(
                    R.string.dm_notify_data_used,
                    percent);
            NotificationData ndata = new NotificationData();
            ndata.id = this.context.getResources().getInteger(R.integer.dm_ntf_id_data_used);
            ndata.priority = this.context.getResources().getInteger(R.integer.dm_ntf_priority_data_used);
            ndata.type = 1;
            ndata.content = new NotificationMark(
                    R.drawable.dm_entry_icon, this.context.getString(R.string.dm_notify_title), message);
            NotificationStore.getInstance(this.context).show(ndata);
            // The ticker priority is one above the configured minimum for ticker notifications.
            int priority = ConfigManager.getInstance(this.context).getIntConfig(
                    ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL) + 1;
            NotificationStore.getInstance(this.context).showTicker(priority, message);
        } else {
            hideNotify();
        }
    }

    private void hideNotify() {
        LogFacade.debug(TAG, "hideNotify");
        NotificationStore store = NotificationStore.getInstance(this.context);
        if (store != null) {
            // Uses the same resource id as showNotify, so it cancels exactly that notification.
            store.cancel(this.context.getResources().getInteger(R.integer.dm_ntf_id_data_used));
        }
    }

    public void start() {
        // The cycle must be set before the base total is read and before listeners can report
        // usage against cycleEnd.
        updateCycle();
        this.baseUsage = readTotalUsage();
        this.deltaUsage = 0;
        this.threshold = readThreshold();
        DataSettings.registerListener(this.context, this);
        TrafficTracker.getInstance(this.context).addListener(this);
        BackgroundExecutor.execute(checkTask);
    }

    @Override
    public void onChanged(Storage storage, String key) {
        if (storage == null || TextUtils.isEmpty(key)) {
            return;
        }
        LogFacade.debug(TAG, "configuration changed: " + key);
        if (key.equals("notify_threshold") ||
                key.equals("monthly_bandwidth")) {
            // A changed limit clears the flag, so the new limit can notify even if the old one
            // already did.
            clearNotified();
            this.threshold = readThreshold();
            BackgroundExecutor.execute(checkTask);
        } else if (key.equals("start_day")) {
            BackgroundExecutor.execute(resetTask);
        }
    }

    @Override
    public void onDataUsageChanged(String date, long usage) {
        LogFacade.debug(TAG, "onDataUsageChanged");
        // A report dated at cycleEnd starts the new cycle; its usage is not added to the old
        // delta, and the reset re-reads the total instead.
        if (date.equalsIgnoreCase(this.cycleEnd)) {
            BackgroundExecutor.execute(resetTask);
        } else {
            this.deltaUsage += usage;
            BackgroundExecutor.execute(checkTask);
        }
    }

    public void markNotified() {
        DataSettings.putBoolean(this.context, "data_used_notify", true);
    }

    public void clearNotified() {
        DataSettings.putBoolean(this.context, "data_used_notify", false);
    }

    public boolean isNotified() {
        return DataSettings.getBoolean(this.context, "data_used_notify", false);
    }
}
