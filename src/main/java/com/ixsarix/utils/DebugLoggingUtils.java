/*
 * Turns file debug logging on or off from a count of clicks checked against thresholds kept in
 * StateManager. Callers raise the count with incrementClickCount, scheduleClickTimer arms a
 * broadcast after the configured time span, and toggleDebugLogging compares the count with the
 * required number and broadcasts a start or stop intent. scheduleDisableLogging stores a stop time
 * and arms an alarm for it, and rescheduleOnBoot rebuilds that alarm from the stored time. The
 * click count is process-wide static state, while the thresholds and stop time are persisted
 * through StateManager.
 */
package com.ixsarix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.logging.InternalFileLogger;
import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;

public class DebugLoggingUtils {
    /**
     * Held only in memory and not synchronized; it starts at 0 in each new process, and
     * resetClickCount and scheduleDisableLogging also clear it.
     */
    private static int clickCount = 0;

    public static int getClickCount() {
        return clickCount;
    }

    public static void resetClickCount(Context context) {
        LogFacade.debug(LOG_TAG, "DL, resetting the clicks count and logging time");

        clickCount = 0;
        // A stop time of 0 is what rescheduleOnBoot reads as no open logging window.
        StateManager.getInstance(context).setStopLoggingTime(0);

    }

    private static void scheduleAlarm(Context ctx, PendingIntent pending, long fireTimeMS) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long currentMS = System.currentTimeMillis();
        // Converts a wall-clock target into a delay and adds it to elapsed realtime, so the alarm
        // keeps its spacing if the wall clock changes later; a target already past gives a trigger
        // time in the past.
        long delayMS = fireTimeMS - currentMS;
        AlarmUtils.scheduleOneShot(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delayMS, pending);
    }

    public static void incrementClickCount() {
        clickCount++;
    }

    public static void toggleDebugLogging(final Context context) {
        long requiredCount = StateManager.getInstance(context).getNumberOfClicks();
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "DL, current counter = " + clickCount + " requiredCount = " + requiredCount);
        }
        if (clickCount >= requiredCount) {
            // Branches on the boolean that InternalFileLogger.flush() returns: false broadcasts
            // the start intent, true broadcasts the stop intent.
            if (!InternalFileLogger.flush()) {
                context.sendBroadcast(new Intent(QuaveVexIntents.DEBUG_LOGGING_START.createIntent(context)));
            } else {
                context.sendBroadcast(new Intent(QuaveVexIntents.DEBUG_LOGGING_STOP.createIntent(context)));
            }
        } else {
            LogFacade.debug(LOG_TAG, "DL, not enough clicks, reset the counter...");
            // Too few clicks clear both the counter and the stored stop time.
            resetClickCount(context);
        }
    }

    public static void scheduleClickTimer(Context context) {
        StateManager sm = StateManager.getInstance(context);
        final long clicksTimeSpanSec = sm.getClicksTimeSpan();
        // The span is stored in seconds, so 5 becomes 5,000 ms.
        final long clicksTimeSpanMillis = clicksTimeSpanSec * 1000L;
        final long nextTime = System.currentTimeMillis() + clicksTimeSpanMillis;
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "DL, check clicks count after = " + (clicksTimeSpanMillis / 1000) + " seconds");
        }
        // Request code 501 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, kept
        // apart from the 502 one used for the stop alarm.
        scheduleAlarm(context, PendingIntent.getBroadcast(context, 501, QuaveVexIntents.DEBUG_LOGGING_CLICK_TIMER_OVER
                .createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT), nextTime);
    }

    public static void scheduleDisableLogging(Context context) {
        StateManager sm = StateManager.getInstance(context);
        final long loggingDurationSec = sm.getLoggingDuration();
        final long loggingDurationMS = loggingDurationSec * 1000L;
        final long abnormalLoggingDurationMS = 10 * 60 * 1000L; // 10 mins
        // Fifteen or more clicks select a fixed ten minutes; otherwise the configured duration is
        // used, so 300 seconds gives 300,000 ms. The count must be read here, before the reset
        // below clears it.
        long logDurationMils = (clickCount >= 15) ? abnormalLoggingDurationMS : loggingDurationMS;
        // reset the click count
        clickCount = 0;
        final long stoptime = logDurationMils + System.currentTimeMillis();
        // Persisting the stop time is what lets rescheduleOnBoot rebuild the alarm after a
        // restart.
        sm.setStopLoggingTime(stoptime);
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            String stopTimeStr = DateUtils.formatDateAndTime(context, stoptime);
            LogFacade.debug(LOG_TAG, "DL, disable logging at = " + stopTimeStr);
        }
        scheduleAlarm(context, PendingIntent.getBroadcast(context, 502, QuaveVexIntents.DEBUG_LOGGING_TIME_OVER
                .createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT), stoptime);
    }

    public static void rescheduleOnBoot(Context context) {
        StateManager sm = StateManager.getInstance(context);
        final long stopTime = sm.getStopLoggingTime();
        // Only a positive stored stop time counts as an open window; the file logger is installed
        // again and the same 502 alarm is rebuilt, with a trigger in the past if the stop time has
        // already gone by.
        if (stopTime > 0) {
            InternalFileLogger.install(context);
            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                String stoptime = DateUtils.formatDateAndTime(context, stopTime);
                LogFacade.debug(LOG_TAG, "DL, boot completed, disable logging at = " + stoptime);
            }

            scheduleAlarm(context, PendingIntent.getBroadcast(context, 502, QuaveVexIntents.DEBUG_LOGGING_TIME_OVER
                    .createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT), stopTime);
        }
    }

    private static final String LOG_TAG = "DebugLoggingUtils";
}
