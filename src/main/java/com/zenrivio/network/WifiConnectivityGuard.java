/*
 * Shares one WifiConnectivity among all guards through a static reference count. Each guard takes
 * a reference on construction and drops it once on release, and the last release closes the shared
 * object. A guard asks for Wi-Fi to be turned on, then awaitConnectivity polls the shared object
 * until the WiFi restriction is satisfied, no scan is pending and no saved network is visible, the
 * deadline passes, or the guard is cancelled or released.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.SystemClock;

import com.intel.android.logging.LogFacade;

public final class WifiConnectivityGuard {

    /**
     * Static state is changed only in the class-synchronized acquire and releaseReference.
     */
    private static WifiConnectivity connectivity = null;
    private static int refCount = 0;

    /**
     * Per-guard flags, read and written under lock; held turns false exactly once.
     */
    private boolean held = true;
    private boolean cancelled = false;
    private final Object lock = new Object();

    public WifiConnectivityGuard(Context context) {
        // The reference is taken before enableWifi, which uses the shared instance.
        acquire(context);
        enableWifi();
    }
    
    private static synchronized void acquire(Context context) {
        if (null == connectivity) {
            connectivity = new WifiConnectivity(context);
        }
        ++refCount;
    }

    private void enableWifi() {
        synchronized (lock) {
            if (held) {
                connectivity.enable();
            }
        }
    }

    private static synchronized void releaseReference() {
        // Example: with two guards, the first release drops the count to 1 and the second to 0,
        // which closes and clears the shared object.
        if (0 == --refCount) {
            connectivity.close();
            connectivity = null;
        }
    }

    /**
     * Repeated calls, including the one from finalize, release only once; notifyAll wakes a waiter
     * so its loop sees held as false and exits.
     */
    public void release() {
        synchronized (lock) {
            if (held) {
                held = false;
                lock.notifyAll();
                releaseReference();
            }
        }
    }

    public void waitFor(long duration) {
        enableWifi();
        awaitConnectivity(duration);
    }

    public void awaitConnectivity(long duration) {
        synchronized (lock) {
            // Reset on entry, so cancel() affects only a wait that is already running.
            cancelled = false;
            
            long startTime = SystemClock.elapsedRealtime();
            if (held && !cancelled) {
                connectivity.requestScan();
            }
            
            while (held && !cancelled &&
                    connectivity.isWifiOn() &&
                    !connectivity.isRestricted() &&
                    (connectivity.isScanPending() ||
                            connectivity.isConfiguredNetworkVisible())) {
                // The deadline counts from whichever is earlier, when Wi-Fi came on or when this
                // call started. Example: Wi-Fi on at 1000 ms, call at 3000 ms and duration 5000
                // give a deadline of 6000, so at most 3000 ms more.
                long baseTime = connectivity.getEnablingTimestamp();
                if (baseTime > startTime) {
                    baseTime = startTime;
                }
                
                long waitTime = baseTime  + duration - SystemClock.elapsedRealtime();
                if (0 >= waitTime) {
                    break;
                }
                
                try {
                    // Waits in slices of at most 500 ms because only release and cancel notify
                    // this lock; Wi-Fi and scan changes are noticed by checking again. An
                    // interrupt just starts the next check.
                    lock.wait((waitTime > 500) ? 500 : waitTime);
                }
                catch (InterruptedException e) {
                }
            }
            
            if (LogFacade.isLoggable("WifiConnectivityGuard", 3)) {
                LogFacade.debug("WifiConnectivityGuard", "waitFor(" + duration + ") connected = " + connectivity.isRestricted() + " { mIsHeld = " + held + ", mCancelled = " + cancelled + ", startTime = " + startTime + ", baseTime = " + connectivity.getEnablingTimestamp() + " }");
            }
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            // True while held and the WiFi restriction is satisfied.
            return held && connectivity.isRestricted();
        }
    }

    public void cancel() {
        synchronized (lock) {
            if (held && !cancelled) {
                cancelled = true;
                lock.notifyAll();
            }
        }
    }

    /*
     * Overrides.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

}
