package com.zenrivio.schedule;

/**
 * Tells the scheduler how a reminder ended.
 */
public interface ReminderCallback {

    /**
     * The reminder is done; the trigger computes the next time.
     */
    public void finish();

    /**
     * Runs the reminder again after delay milliseconds.
     */
    public void postpone(long delay);
}
