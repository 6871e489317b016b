package com.zenrivio.schedule;

import android.content.Context;

/**
 * One schedule as the scheduler keeps it. previousTime is wall-clock time; nextTime is on the
 * elapsed-since-boot scale of the alarm (wall-clock minus the clock offset), Long.MAX_VALUE for
 * never. fired is true while the reminder runs.
 */
final class ScheduledTask {

    final String uri;

    ScheduleTrigger trigger;

    ScheduleReminder reminder;

    long previousTime;

    long nextTime;

    int fireCount;

    int postponedCount;

    boolean fired;

    ScheduledTask(String uri, ScheduleTrigger trigger, ScheduleReminder reminder,
            long previousTime, long nextTime, int fireCount, int postponedCount) {
        this.uri = uri;
        this.trigger = trigger;
        this.reminder = reminder;
        this.previousTime = previousTime;
        this.nextTime = nextTime;
        this.fireCount = fireCount;
        this.postponedCount = postponedCount;
    }

    /**
     * Recomputes nextTime from the trigger. now is wall-clock time, offset the wall-clock time of
     * boot. Returns true if nextTime changed.
     */
    boolean reschedule(Context context, long now, long offset) {
        long time = trigger.computeNextTime(context, now, previousTime);
        long next = (Long.MAX_VALUE == time) ? Long.MAX_VALUE : time - offset;
        boolean changed = (next != nextTime);
        nextTime = next;
        return changed;
    }

    void remind(Context context, ReminderCallback callback) {
        reminder.remind(context, postponedCount, callback);
    }

    /**
     * The reminder finished; firedTime (wall-clock) becomes the previous time.
     */
    void finishFired(Context context, long now, long offset, long firedTime) {
        previousTime = firedTime;
        fireCount++;
        postponedCount = 0;
        fired = false;
        reschedule(context, now, offset);
    }

    /**
     * The reminder asked to run again delay milliseconds from now.
     */
    void finishPostponed(Context context, long now, long offset, long delay) {
        postponedCount++;
        fired = false;
        nextTime = now - offset + delay;
    }

    /**
     * The schedule with nextTime in wall-clock time.
     */
    ScheduleManager.ScheduleInfo getInfo(long offset) {
        return new ScheduleManager.ScheduleInfo(trigger,
                (Long.MAX_VALUE == nextTime) ? Long.MAX_VALUE : nextTime + offset);
    }

    @Override
    public String toString() {
        return "ScheduledTask { uri = " + uri + ", trigger = " + trigger + ", reminder = " + reminder
                + ", previousTime = " + previousTime + ", nextTime = " + nextTime
                + ", fireCount = " + fireCount + ", postponedCount = " + postponedCount
                + ", fired = " + fired + " }";
    }
}
