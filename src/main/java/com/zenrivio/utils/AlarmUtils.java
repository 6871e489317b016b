/*
 * Wraps AlarmManager scheduling so callers can pass an untyped manager and get a debug log of each
 * schedule. Each public method first checks that the manager really is an AlarmManager. If it is
 * not, the method only logs a warning and schedules nothing. On API 23 and above, the one-shot and
 * exact methods reach the allow-while-idle variants through reflection instead of calling them
 * directly. The repeating and inexact-repeating methods always call the plain AlarmManager
 * methods.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.Date;

public class AlarmUtils {
    private static final String BTAG = "AlarmUtils";
    /**
     * Logs the trigger time as a wall-clock Date so that elapsed-realtime and RTC alarms read the
     * same in the log. The work is skipped unless debug logging is enabled for this tag.
     */
    private static void logScheduleTime(int type, long triggerAtTime, long interval) {
        if (LogFacade.isLoggable(BTAG, Log.DEBUG)) {
            long trigger = triggerAtTime;
            // Elapsed-realtime triggers count from boot, so they are moved onto the wall clock by
            // adding the gap from now. Example: elapsed now 10,000, trigger 70,000 and wall now W
            // give W + 60,000. RTC types are used as they are.
            if (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                trigger = triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis();
            }
            // The interval is shown in whole seconds by integer division, so 1,500 ms prints as 1.
            // One-shot and exact callers pass 0.
            LogFacade.debug(BTAG, "Schecule trigger time is" + new Date(trigger)  + ", interval is " + interval/1000 + " seconds");
        }
    }

    /**
     * Schedule a repeating alarm.
     *
     * @param manager
     *            AlarmManager or Counter(backward compatibility). Only AlarmManager is supported.
     * @param triggerAtMillis
     *            Trigger time
     * @param interval
     *            Interval in milli seconds
     * @param pendingIntent
     *            The pending intent will be dispatched.
     */
    public static void scheduleRepeating(Object manager, final int type, final long triggerAtMillis,
            final long interval, final PendingIntent pendingIntent) {
        // A null or non-AlarmManager manager fails this check, so the call returns with nothing
        // scheduled and no error to the caller.
        if (!(manager instanceof AlarmManager)) {
            LogFacade.warn(BTAG, "Please user AlarmManager, only support AlarmManager");
        } else {
            logScheduleTime(type, triggerAtMillis, interval);
            ((AlarmManager) manager).setRepeating(type, triggerAtMillis, interval, pendingIntent);
        }
    }

    /**
     * Schedule a one-time alarm.
     *
     * @param manager
     *            AlarmManager or Counter(backward compatibility). Only AlarmManager is supported.
     * @param triggerAtTime
     *            Trigger time
     * @param pendingIntent
     *            The pending intent will be dispatched.
     */
    public static void scheduleOneShot(Object manager, final int type, final long triggerAtTime,
            final PendingIntent pendingIntent) {

        if (!(manager instanceof AlarmManager)) {
            if (LogFacade.isLoggable(BTAG, Log.WARN)) {
                LogFacade.warn(BTAG, "Please user AlarmManager, only support AlarmManager");
            }
        } else {
            logScheduleTime(type, triggerAtTime, 0);
            // On API 23 and above the alarm goes through setAndAllowWhileIdle by reflection; below
            // that the plain set is used.
            if (Build.VERSION.SDK_INT >= 23) {
                setForIdle(manager, type, triggerAtTime, pendingIntent);
            } else {
                ((AlarmManager) manager).set(type, triggerAtTime, pendingIntent);
            }
        }
    }

    /**
     * Schedule an inexact repeating alarm.
     *
     * @param manager
     *            AlarmManager or Counter(backward compatibility). Only AlarmManager is supported.
     * @param triggerAtTime
     *            Trigger time
     * @param interval
     *            Interval in milli seconds
     * @param pendingIntent
     *            The pending intent will be dispatched.
     */
    public static void scheduleInexactRepeating(Object manager, final int type, final long triggerAtTime,
            final long interval, final PendingIntent pendingIntent) {
        if (!(manager instanceof AlarmManager)) {
            LogFacade.warn(BTAG, "Please user AlarmManager, only support AlarmManager");
        } else {
            logScheduleTime(type, triggerAtTime, interval);
            ((AlarmManager) manager).setInexactRepeating(type, triggerAtTime, interval,
                    pendingIntent);
        }
    }

    /**
     * Schedules an exact one-time alarm, using setExactAndAllowWhileIdle by reflection on API 23
     * and above and AlarmManager.setExact below that.
     */
    @SuppressLint("NewApi")
    public static void setExact(Object manager, final int type, final long triggerAtTime, final PendingIntent pendingIntent) {
        if (!(manager instanceof AlarmManager)) {
            LogFacade.warn(BTAG, "Please user AlarmManager, only support AlarmManager");
        } else {
            logScheduleTime(type, triggerAtTime, 0);
            if (Build.VERSION.SDK_INT >= 23) {
                setExactForIdle(manager, type, triggerAtTime, pendingIntent);
            } else {
                ((AlarmManager) manager).setExact(type, triggerAtTime, pendingIntent);
            }
        }
    }

    /**
     * Invokes AlarmManager.setAndAllowWhileIdle by reflection. Any exception from the lookup or
     * from the call itself is caught and logged at info level, so no alarm is set and the caller
     * is not told.
     */
    private static void setForIdle(Object manager, final int type, final long triggerAtTime,
                                   final PendingIntent pendingIntent) {
        LogFacade.debug(BTAG, "setForIdle");
        try {
            AlarmManager.class.getMethod("setAndAllowWhileIdle", int.class, long.class, PendingIntent.class)
                    .invoke(manager, type, triggerAtTime, pendingIntent);
        } catch (Exception e) {
            LogFacade.info(BTAG, "setForIdle exception:", e);
        }
    }

    /**
     * Exact counterpart of setForIdle, calling setExactAndAllowWhileIdle by reflection with the
     * same catch-and-log handling of every exception.
     */
    private static void setExactForIdle(Object manager, final int type, final long triggerAtTime,
                                        final PendingIntent pendingIntent) {
        LogFacade.debug(BTAG, "setExactForIdle");
        try {
            AlarmManager.class.getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class)
                    .invoke(manager, type, triggerAtTime, pendingIntent);
        } catch (Exception e) {
            LogFacade.info(BTAG, "setExactForIdle exception:", e);
        }
    }
}
