package com.zenrivio.schedule;

import android.content.Context;

/**
 * A trigger that never fires; keeps a schedule registered while it is switched off.
 */
public class PausedTrigger implements ScheduleTrigger {

    private static final long serialVersionUID = 1L;

    @Override
    public long computeNextTime(Context context, long currentTime, long previousTime) {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PausedTrigger;
    }

    @Override
    public int hashCode() {
        return PausedTrigger.class.hashCode();
    }

    @Override
    public String toString() {
        return "PausedTrigger";
    }
}
