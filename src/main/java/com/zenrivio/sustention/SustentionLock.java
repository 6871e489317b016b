package com.zenrivio.sustention;

import android.content.Context;

/**
 * A held sustention lock; keeps the process up until released.
 */
public interface SustentionLock {

    /**
     * Releases this lock.
     */
    public void release(Context context);
}
