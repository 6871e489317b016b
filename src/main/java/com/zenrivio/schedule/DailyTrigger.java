package com.zenrivio.schedule;

import android.content.Context;

import java.util.Calendar;

/**
 * Fires at a local time of day (milliseconds after midnight), every mDays days: the first such
 * time after the previous firing plus mDays - 1 days.
 */
public class DailyTrigger implements ScheduleTrigger {

    private static final long serialVersionUID = 1L;

    static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    protected final int mDays;

    protected final long mTimeOfDay;

    public DailyTrigger(int days, long timeOfDay) {
        mDays = days;
        mTimeOfDay = timeOfDay;
    }

    @Override
    public long computeNextTime(Context context, long currentTime, long previousTime) {
        // A previous time ahead of the clock (clock set back) counts from the current time.
        long start = Math.min(previousTime, currentTime) + (mDays - 1) * DAY_MILLIS;
        Calendar c = startOfDay(start);
        c.add(Calendar.MILLISECOND, (int) mTimeOfDay);
        if (c.getTimeInMillis() <= start) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    static Calendar startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DailyTrigger) && mDays == ((DailyTrigger) o).mDays
                && mTimeOfDay == ((DailyTrigger) o).mTimeOfDay;
    }

    @Override
    public int hashCode() {
        return 31 * mDays + (int) (mTimeOfDay ^ (mTimeOfDay >>> 32));
    }

    @Override
    public String toString() {
        return "DailyTrigger { mDays = " + mDays + ", mTimeOfDay = " + mTimeOfDay + " }";
    }
}
