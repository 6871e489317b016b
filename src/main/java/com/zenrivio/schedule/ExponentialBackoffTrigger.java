/*
 * Holds one mutable interval, guarded by the instance lock, which computeNextTime adds to the
 * previous time. Each backoff call scales the interval by the factor and caps it at the maximum.
 */
package com.zenrivio.schedule;

import android.content.Context;

/**
 * Fires an interval after the previous time; backoff() multiplies the interval by a factor, up to
 * a maximum.
 */
public class ExponentialBackoffTrigger implements ScheduleTrigger {

    private static final long serialVersionUID = 1L;

    private long mInterval;

    private final double mFactor;

    private final long mMaxInterval;

    public ExponentialBackoffTrigger(long initialInterval, double factor, long maxInterval) {
        mInterval = initialInterval;
        mFactor = factor;
        mMaxInterval = maxInterval;
    }

    public synchronized void backoff() {
        // Example: interval 1000, factor 2, maximum 5000 gives 2000, then 4000, then 5000 for
        // good; the cast drops fractions.
        mInterval = Math.min((long) (mInterval * mFactor), mMaxInterval);
    }

    public synchronized long getInterval() {
        return mInterval;
    }

    @Override
    public synchronized long computeNextTime(Context context, long currentTime, long previousTime) {
        // The current time is ignored, so an old previous time can yield a time already passed.
        return previousTime + mInterval;
    }

    @Override
    public String toString() {
        return "ExponentialBackoffTrigger { mInterval = " + mInterval + ", mFactor = " + mFactor
                + ", mMaxInterval = " + mMaxInterval + " }";
    }
}
