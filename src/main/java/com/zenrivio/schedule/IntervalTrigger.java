/*
 * Computes the next run of a fixed-interval schedule as previousTime plus the interval, after
 * first pulling back a previousTime that lies more than 5000 ahead of currentTime.
 */
package com.zenrivio.schedule;

import android.content.Context;

public class IntervalTrigger implements ScheduleTrigger {

    private static final long serialVersionUID = 5391753290967079224L;

    protected final long mInterval;

    public IntervalTrigger(long interval) {
        mInterval = interval;
    }

    @Override
    public long computeNextTime(
            Context context,
            long currentTime,
            long previousTime) {
        final long threshold = 5000L;
        long nextTime;
        // A time lying too far ahead is pulled back to the last interval step at or before currentTime
        if (threshold < previousTime - currentTime) {
            previousTime -= mInterval * ((previousTime - currentTime) / mInterval + 1L);
            // Within three thresholds (15000) of currentTime, the pulled-back step itself is
            // returned. E.g. with interval 60000, currentTime 100000 and previousTime 250000,
            // stepping 3 intervals back gives 70000. That is 30000 behind currentTime, so the
            // result is 130000.
            if (currentTime - previousTime < threshold * 3) {
                nextTime = previousTime;
            } else {
                nextTime = previousTime + mInterval;
            }
        } else {
            nextTime = previousTime + mInterval;
        }

        return nextTime;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("IntervalTrigger { ").append("mInterval = ").append(mInterval).append(" }");
        return builder.toString();
    }

}
