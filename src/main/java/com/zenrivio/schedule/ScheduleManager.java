package com.zenrivio.schedule;

/**
 * Keeps named schedules: each uri has a trigger that computes its times and a reminder that runs
 * when it is due.
 */
public interface ScheduleManager {

    /**
     * Sets or replaces the schedule of uri.
     */
    public void set2(String uri, ScheduleTrigger trigger, ScheduleReminder reminder);

    /**
     * Returns the schedule of uri, or null if there is none.
     */
    public ScheduleInfo get2(String uri);

    /**
     * Removes the schedule of uri.
     */
    public void delete2(String uri);

    /**
     * A snapshot of one schedule. nextTime is wall-clock time in milliseconds, Long.MAX_VALUE when
     * the trigger never fires.
     */
    public static final class ScheduleInfo {

        public final ScheduleTrigger trigger;

        public final long nextTime;

        public ScheduleInfo(ScheduleTrigger trigger, long nextTime) {
            this.trigger = trigger;
            this.nextTime = nextTime;
        }

        @Override
        public String toString() {
            return "ScheduleInfo { trigger = " + trigger + ", nextTime = " + nextTime + " }";
        }
    }
}
