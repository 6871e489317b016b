/*
 * Runs on a Timer schedule and, on each tick, asks the TrafficTracker singleton to flush its
 * pending traffic data, passing false. When debug logging is on, it first logs the tick's time.
 */
package com.zenrivio.data.model;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.data.sdk.DateUtils;
import com.zenrivio.data.sdk.TrafficTracker;

import java.util.TimerTask;

public class PeriodicRefreshTask extends TimerTask {
    private static final String TAG = PeriodicRefreshTask.class.getSimpleName();

    private Context context;

    public PeriodicRefreshTask(Context mContext) {
        // Keeps the application context so a scheduled task does not hold on to a shorter-lived
        // context.
        context = mContext.getApplicationContext();
    }

    @Override
    public void run() {
        if (LogFacade.isLoggable(TAG, 3)) {
            long currentTime = System.currentTimeMillis();
            String formatedDate = DateUtils.format("yyyy-MM-dd hh:mm:ss", currentTime).toString();
            LogFacade.debug(TAG, "DmTimerTask is excuting run(...) at " + formatedDate);
        }
        // Runs on the timer thread.
        TrafficTracker.getInstance(context).requestFlush(false);
    }
}
