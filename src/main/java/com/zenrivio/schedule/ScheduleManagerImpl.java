/*
 * Keeps scheduled tasks in a uri-keyed map mirrored to a SQLite store and fires their reminders
 * from a single alarm. initialize3, set2, finishFire and the alarm broadcast queue a FirerTask.
 * That task adopts wall-clock or time-zone changes, marks due tasks fired, re-arms the alarm for
 * the earliest remaining nextTime and calls each reminder outside the lock. A reminder's finish or
 * postpone callback computes the task's next time, persists it and re-queues the firer when the
 * alarm must come sooner. nextTime and nextAlarmTime use the elapsed-realtime scale; clockOffset
 * is the boot time linking it to wall-clock time.
 */
package com.zenrivio.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.service.ServiceManager;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.utils.AlarmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

public class ScheduleManagerImpl extends BaseService implements ScheduleManager {

    public ScheduleManagerImpl(Context context) {
        super(context);
    }

    @Override
    public synchronized void initialize3() {
        clockOffset = ScheduleSettings.getBootTime(getContext());
        timezoneOffset = ScheduleSettings.getTimezoneOffset(getContext());
        store.load(tasks);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "Loaded: " + tasks);
        }

        long currentTime = System.currentTimeMillis();
        for (ScheduledTask task : tasks.values()) {
            // Long.MIN_VALUE in nextTime marks a task without a computed time. Such a task is
            // rescheduled from the current wall-clock time and its times are written back.
            if (Long.MIN_VALUE == task.nextTime) {
                task.reschedule(getContext(), currentTime, clockOffset);
                store.updateTimes(task);
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "update (during initialization): " + task);
                }
            }
        }

        ensureFirerScheduled();
        super.initialize3();
    }

    @Override
    public String getName2() {
        return "mfe.schedule";
    }

    public synchronized void onScheduleEvent(Intent intent) {
        checkInitialized();
        ensureFirerScheduled();
    }

    @Override
    public synchronized void delete2(String uri) {
        checkInitialized();
        // The store row is deleted only when the uri was known. The alarm is left as it is; a
        // later pass simply no longer sees the task.
        if (null != tasks.remove(uri)) {
            store.remove(uri);
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "delete: " + uri);
            }
        }
    }

    @Override
    public synchronized void set2(
            String uri,
            ScheduleTrigger trigger,
            ScheduleReminder reminder) {
        checkInitialized();
        // Wall-clock scale, the same one reschedule receives in initialize and fireDueTasks. Read
        // from the clock itself: until the first firer pass clockOffset may still be a stale boot
        // time.
        long now = System.currentTimeMillis();
        ScheduledTask task = tasks.get(uri);
        // A new task starts with previousTime set to now, nextTime 0 and zero counts before
        // reschedule. An existing task keeps its times and counts and only swaps its trigger and
        // reminder.
        if (null == task) {
            task = new ScheduledTask(uri, trigger, reminder, now, 0L, 0, 0);
            tasks.put(uri, task);
        } else {
            task.trigger = trigger;
            task.reminder = reminder;
        }

        task.reschedule(getContext(), now, clockOffset);
        // A full save rather than updateTimes, because the trigger and reminder may have changed
        // or the row may not exist yet.
        store.save(task);

        // Only an earlier time needs a new pass. A later time is still covered by the armed alarm,
        // whose pass scans every task.
        if (task.nextTime < nextAlarmTime) {
            ensureFirerScheduled();
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "set: " + task);
        }
    }

    @Override
    public synchronized ScheduleInfo get2(String uri) {
        checkInitialized();
        ScheduledTask task = tasks.get(uri);
        return null != task ? task.getInfo(clockOffset) : null;
    }

    @Override
    public synchronized void reset() {
        tasks.clear();
        store.clear();
    }

    private static final String TAG = "ScheduleManagerImpl";

    private final Map<String, ScheduledTask> tasks = new HashMap<String, ScheduledTask>();

    private final ScheduledTaskStore store = new ScheduledTaskStore(getContext());

    /**
     * nextTime of the armed alarm on the elapsed-realtime scale, or Long.MAX_VALUE when none is
     * set. set2 and finishFire compare against it.
     */
    private long nextAlarmTime = Long.MAX_VALUE;

    /**
     * Boot time in wall-clock milliseconds, which is currentTimeMillis minus elapsedRealtime, as
     * last synced by a pass or loaded from settings.
     */
    private long clockOffset;

    private int timezoneOffset;

    /**
     * A single PendingIntent with a fixed request code, so each new alarm replaces the previous
     * one and cancel stops it.
     */
    private final PendingIntent alarmIntent = PendingIntent.getBroadcast(
            getContext(),
            0,
            new Intent(getContext(), ScheduleEventReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT);

    private final ThreadPoolExecutor firerExecutor = BackgroundExecutor.newThreadPool(1, TAG);

    private final List<ScheduledTask> dueTasks = new ArrayList<ScheduledTask>();

    /**
     * Marks each unfired task with nextTime at or before now as fired and collects it. Returns the
     * smallest nextTime among the remaining unfired tasks, or Long.MAX_VALUE if there are none.
     * E.g. with now 100 and nextTimes 90, 150 and 120, it collects the first task and returns 120.
     * Tasks still awaiting their callback are skipped.
     */
    private final long collectDueTasks(long now, Collection<ScheduledTask> taskCollector) {
        long nextNextAlarmTime = Long.MAX_VALUE;
        for (ScheduledTask task : tasks.values()) {
            if (!task.fired) {
                if (now >= task.nextTime) {
                    task.fired = true;
                    taskCollector.add(task);
                } else if (nextNextAlarmTime > task.nextTime) {
                    nextNextAlarmTime = task.nextTime;
                }
            }
        }

        return nextNextAlarmTime;
    }

    private final void scheduleAlarm(long nextNextAlarmTime) {
        nextAlarmTime = nextNextAlarmTime;

        AlarmManager alarmManager =
                (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (Long.MAX_VALUE != nextAlarmTime) {
            AlarmUtils.scheduleOneShot(
                    alarmManager,
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    nextAlarmTime,
                    alarmIntent);

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                long delay = nextNextAlarmTime - SystemClock.elapsedRealtime();
                LogFacade.debug(TAG, "set alarm to [" + delay + "] milliseonds later.");
            }
        } else {
            alarmManager.cancel(alarmIntent);
            LogFacade.debug(TAG, "Stopped alarm.");
        }
    }

    private final void applyClockChange(long now, long baseTime, int timezoneOffset) {
        this.clockOffset = baseTime;
        this.timezoneOffset = timezoneOffset;

        // Zeroes the stored state during the pass. If the process stops midway, initialize3 then
        // loads boot time 0, which is far from any real boot time, so the next pass repeats the
        // whole change.
        ScheduleSettings.saveClockState(getContext(), 0, 0);

        for (ScheduledTask task : tasks.values()) {
            if (task.reschedule(getContext(), now, baseTime)) {
                store.updateTimes(task);
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "update: " + task);
                }
            }
        }

        ScheduleSettings.saveClockState(getContext(), this.clockOffset, this.timezoneOffset);
    }

    private final void fire(final ScheduledTask task, final long now) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "fire: " + task);
        }

        // Both callbacks pass the wall-clock time of the firing pass as previousTime; postpone
        // also passes the requested time.
        task.remind(getContext(), new ReminderCallback() {
            @Override
            public void finish() {
                finishFire(task, now, null);
            }

            @Override
            public void postpone(long postponeTime) {
                finishFire(task, now, postponeTime);
            }
        });
    }

    private final synchronized void finishFire(ScheduledTask task, long previousTime, Long postponedTime) {
        // Drops callbacks for a task no longer marked fired or no longer in the map, e.g. one
        // deleted or reset while its reminder ran.
        if (!task.fired || !tasks.containsValue(task)) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "invalid: " + task);
            }

            return;
        }

        // Wall-clock time rebuilt from elapsed realtime and the last synced boot time. It stays on
        // the scale reschedule got during the pass, even if the wall clock moved since.
        long now = SystemClock.elapsedRealtime() + clockOffset;
        if (null == postponedTime) {
            task.finishFired(getContext(), now, clockOffset, previousTime);
        } else {
            task.finishPostponed(getContext(), now, clockOffset, postponedTime);
        }
        store.updateTimes(task);
        if (task.nextTime < nextAlarmTime) {
            ensureFirerScheduled();
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "finish: " + task);
        }
    }

    private void ensureFirerScheduled() {
        // Submits only when no FirerTask is waiting in the queue. A running task is not in the
        // queue, so a change during a pass still yields one more pass.
        if (firerExecutor.getQueue().isEmpty()) {
            firerExecutor.submit(new FirerTask(getContext()));
        }
    }

    private final void fireDueTasks() {
        ServiceManager.getInstance(getContext()).waitInitialization();

        long currentSystemTime = System.currentTimeMillis();
        long timeSinceBoot = SystemClock.elapsedRealtime();
        // Wall-clock time minus time since boot gives the boot time, which shifts after a reboot
        // or when the clock is set. E.g. moving the clock ahead by 60000 raises bootTime by 60000,
        // far past the 1000 allowed for the gap between the two reads.
        long bootTime = currentSystemTime - timeSinceBoot;
        int timezoneOffset = TimeZone.getDefault().getOffset(currentSystemTime);

        synchronized (this) {
            if (Math.abs(bootTime - clockOffset) > 1000L
                    || timezoneOffset != this.timezoneOffset) {
                applyClockChange(currentSystemTime, bootTime, timezoneOffset);
            }

            long nextAlarmTime = collectDueTasks(timeSinceBoot, dueTasks);
            scheduleAlarm(nextAlarmTime);
        }

        // Sorting and firing happen outside the lock, so other synchronized calls can run while
        // reminders do. Due tasks fire in ascending nextTime order.
        Collections.sort(dueTasks, new NextTimeComparator());
        for (ScheduledTask task : dueTasks) {
            fire(task, currentSystemTime);
        }

        dueTasks.clear();
    }

    private final static class NextTimeComparator implements Comparator<ScheduledTask> {

        @Override
        public int compare(ScheduledTask task0, ScheduledTask task1) {
            return compareByNextTime(task0, task1);
        }

        public int compareByNextTime(ScheduledTask task0, ScheduledTask task1) {
            // Compares instead of subtracting, since nextTime may be Long.MIN_VALUE and a
            // difference could overflow.
            return task0.nextTime < task1.nextTime ? -1 : (task0.nextTime == task1.nextTime ? 0 : 1);
        }

    }

    private final class FirerTask implements Runnable {

        private final Context appContext;

        private final SustentionLock lock;

        private final PowerManager.WakeLock wakeLock;

        /**
         * Both locks are taken at submit time, so the device stays awake while the task waits in
         * the queue. The wake lock is not reference counted and times out after 10 seconds.
         */
        public FirerTask(Context context) {
            this.appContext = context.getApplicationContext();
            this.lock = new SustentionManagerDelegate(context).acquireLock();
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(10 * 1000L);
        }

        @Override
        public void run() {
            // Acquiring again restarts the 10-second timeout for the pass itself. With reference
            // counting off, the single release below frees it.
            wakeLock.acquire(10 * 1000L);
            try {
                fireDueTasks();
            } catch (Exception e) {
                LogFacade.info(TAG, "FirerTask.run()", e);
            }
            lock.release(appContext);
            wakeLock.release();
        }

    }

}
