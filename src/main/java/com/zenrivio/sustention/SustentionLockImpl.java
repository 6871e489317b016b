/*
 * A held lock that carries only its runtime repository stub; release passes the lock itself to a
 * new SustentionManagerDelegate built on the given context.
 */
package com.zenrivio.sustention;

import android.content.Context;

import com.zenrivio.utils.RuntimeRepository;

/**
 * A lock tracked by SustentionManagerImpl under a repository stub.
 */
final class SustentionLockImpl implements SustentionLock {

    /**
     * Handle of this lock's entry in a RuntimeRepository.
     */
    final RuntimeRepository.Stub stub;

    SustentionLockImpl(RuntimeRepository.Stub stub) {
        this.stub = stub;
    }

    @Override
    public void release(Context context) {
        new SustentionManagerDelegate(context).releaseLock(this);
    }

    @Override
    public String toString() {
        return "SustentionLockImpl { stub = " + stub + " }";
    }
}
