/*
 * Keeps every handed-out sustention lock in a RuntimeRepository keyed by stub, either backed by a
 * timed Android wake lock or empty, and keeps SustentionService running while locks exist. Both
 * acquire paths go through trackWakeLock(), which stores the entry, counts wake locks and starts
 * the service; releaseLock() removes the entry by its stub, stops the service once the repository
 * is empty, then releases the wake lock. The wake-lock counter and first-acquire time only feed
 * debug logs of how long wake locks were held.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.zenrivio.utils.RuntimeRepository;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation that tracks sustention locks and the wake locks behind them.
 */
public class SustentionManagerImpl extends BaseService implements Inflater.Callback<Object>, SustentionManager {

    private static final String TAG = "SustentionManagerImpl";

    private final RuntimeRepository repository = RuntimeRepository.getInstance("SustentionManagerImpl");

    /**
     * Counts only entries with a wake lock, while the repository also holds plain locks.
     */
    private final AtomicInteger wakeLockCount = new AtomicInteger();
    /**
     * Set to elapsedRealtime when the wake-lock count goes from 0 to 1.
     */
    private final AtomicLong heldSinceMillis = new AtomicLong();

    public SustentionManagerImpl(Context context) {
        this(context, null);
    }

    /**
     * Inflation constructor.
     * @param attrs Set of attributes from the inflate description.
     * @param context Context.
     */
    public SustentionManagerImpl(Context context, AttributeSet attrs) {
        super(context);
    }

    @Override
    public void addChild(Object child) {
        LogFacade.warn(TAG, "no supported.");
    }

    @Override
    public void onInflateFinished() {
    }

    @Override
    public SustentionLock acquireWakeLock(int levelAndFlags, long timeout, String name) {
        WakeLock wakeLock = null;
        try {
            PowerManager pm =(PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(levelAndFlags, name);
            // Without reference counting, one release() frees the wake lock however often it was
            // acquired, and the timeout frees it on its own after that many milliseconds.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(timeout);
        } catch (Exception e) {
            LogFacade.warn(TAG, "Aquiring WakeLock...");
        }
        return trackWakeLock(wakeLock);
    }

    @Override
    public String getName2() {
        return "mfe.sustention";
    }

    @Override
    public void releaseLock(SustentionLock lock) {
        // Other lock types, such as a delegate's dummy lock, are only logged.
        if (lock instanceof SustentionLockImpl) {
            RuntimeRepository.Stub id = ((SustentionLockImpl)lock).stub;

            // Removing the entry first lets the next isLockHeld() check see only the locks that
            // remain.
            WakeLock wakeLock = repository.remove(id, WakeLock.class);

            if (!isLockHeld()) {
                SustentionService.stop(getContext());
            }

            if (null != wakeLock) {
                wakeLock.release();
                int count = wakeLockCount.decrementAndGet();
                if (LogFacade.isLoggable(TAG, 3)) {
                    LogFacade.debug(TAG, "Released WakeLock, count = " + wakeLockCount);
                }
                // If the first wake lock was taken at 1000 ms and the last is released at 6000 ms,
                // the log shows 5000.
                if ((count == 0) && (LogFacade.isLoggable(TAG, 3))) {
                    long currentTime = SystemClock.elapsedRealtime();
                    long heldSince = heldSinceMillis.get();

                    LogFacade.debug(TAG, "WakeLock was held: " + (currentTime - heldSince));
                }
            }
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "Release sutstention lock: " + lock);
            }

        } else {
            LogFacade.debug(TAG, "Unsupported type.");
        }
    }

    @Override
    public SustentionLock acquireLock() {
        // A plain lock is stored as a null entry, so it keeps the service running without holding
        // the CPU awake.
        return trackWakeLock((WakeLock)null);
    }

    @Override
    public boolean isLockHeld() {
        // Counts plain and wake-backed entries alike.
        return repository.size()>0;
    }

    private SustentionLock trackWakeLock(WakeLock wakeLock) {
        RuntimeRepository.Stub wakeId = repository.store(wakeLock);
        if (null != wakeLock) {
            int count = wakeLockCount.incrementAndGet();
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "Acquired WakeLock, count = " + wakeLockCount);
            }
            if (1 == count) {
                long currentTime = SystemClock.elapsedRealtime();
                heldSinceMillis.set(currentTime);
            }
        }
        // Called on every acquire, not only the first.
        SustentionService.start(getContext());
        SustentionLock result = new SustentionLockImpl(wakeId);
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "Acquired sutstention lock: " + result);
        }
        return result;
    }
}
