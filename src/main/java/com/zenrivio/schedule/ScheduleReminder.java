package com.zenrivio.schedule;

import android.content.Context;

import java.io.Serializable;

/**
 * Runs when a schedule is due. Stored serialized in the schedule database. It must end every call
 * with callback.finish() or callback.postpone(delay).
 */
public interface ScheduleReminder extends Serializable {

    /**
     * @param postponedCount how many times this firing was postponed before
     */
    public void remind(Context context, int postponedCount, ReminderCallback callback);
}
