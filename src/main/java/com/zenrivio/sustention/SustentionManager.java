package com.zenrivio.sustention;

/**
 * Manager of sustention locks.
 */
public interface SustentionManager {

    /**
     * Acquire sustention lock backed by a wake lock.
     * @return Sustention lock.
     */
    public SustentionLock acquireWakeLock(int levelAndFlags, long timeout, String name);

    /**
     * Release sustention lock.
     * @param lock Sustention lock.
     */
    public void releaseLock(SustentionLock lock);

    /**
     * Acquire Sustention lock.
     * @return Sustention lock.
     */
    public SustentionLock acquireLock();

    /**
     * Check if lock is held by some one.
     * @return true if any lock held.
     */
    public boolean isLockHeld();
}
