package com.zenrivio.schedule;

import android.content.Context;

import java.util.Calendar;

/**
 * Fires on a day of the week (Calendar.SUNDAY..SATURDAY) at a local time of day (milliseconds
 * after midnight), every mWeeks weeks.
 */
public class WeeklyTrigger implements ScheduleTrigger {

    private static final long serialVersionUID = 1L;

    protected final int mWeeks;

    protected final int mDayOfWeek;

    protected final long mTimeOfDay;

    public WeeklyTrigger(int weeks, int dayOfWeek, long timeOfDay) {
        mWeeks = weeks;
        mDayOfWeek = dayOfWeek;
        mTimeOfDay = timeOfDay;
    }

    @Override
    public long computeNextTime(Context context, long currentTime, long previousTime) {
        // A previous time ahead of the clock (clock set back) counts from the current time.
        long start = Math.min(previousTime, currentTime) + (mWeeks - 1) * 7 * DailyTrigger.DAY_MILLIS;
        Calendar c = DailyTrigger.startOfDay(start);
        int days = (mDayOfWeek - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.MILLISECOND, (int) mTimeOfDay);
        if (c.getTimeInMillis() <= start) {
            c.add(Calendar.DAY_OF_MONTH, 7);
        }
        return c.getTimeInMillis();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WeeklyTrigger) && mWeeks == ((WeeklyTrigger) o).mWeeks
                && mDayOfWeek == ((WeeklyTrigger) o).mDayOfWeek
                && mTimeOfDay == ((WeeklyTrigger) o).mTimeOfDay;
    }

    @Override
    public int hashCode() {
        return (31 * mWeeks + mDayOfWeek) * 31 + (int) (mTimeOfDay ^ (mTimeOfDay >>> 32));
    }

    @Override
    public String toString() {
        return "WeeklyTrigger { mWeeks = " + mWeeks + ", mDayOfWeek = " + mDayOfWeek
                + ", mTimeOfDay = " + mTimeOfDay + " }";
    }
}
