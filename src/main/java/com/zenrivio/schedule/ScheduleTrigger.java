package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * Computes when a schedule fires next. Stored serialized in the schedule database.
 */
public interface ScheduleTrigger extends Serializable {

    /**
     * Returns the next wall-clock time in milliseconds, or Long.MAX_VALUE for never.
     *
     * @param currentTime current wall-clock time
     * @param previousTime wall-clock time of the previous firing (or of the set)
     */
    public long computeNextTime(Context context, long currentTime, long previousTime);
}
