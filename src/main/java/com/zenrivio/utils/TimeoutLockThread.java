/*
 * Counts down toward a timeout in poll-sized steps and ends early when the inherited condition is
 * counted down. Otherwise it reports the remaining seconds to the callback after each poll and
 * finally fires the listener.
 */
package com.zenrivio.utils;

import com.intel.android.logging.LogFacade;
import com.ixsarix.core.TimeoutHelperThread;

import java.util.concurrent.TimeUnit;

public class TimeoutLockThread extends TimeoutHelperThread {
  private long mLastWaitTime = -1;
  private long mElapsedMillis = 0;

  public TimeoutLockThread(long timeoutMillis, int pollInterval, int notifyCount,
      TimeoutHelperThread.TimeoutListener listener, TimeoutHelperThread.TimeoutCallback callback) {
    super(timeoutMillis, pollInterval, notifyCount, listener, callback);
  }

  @Override
  public void run() {
    // Elapsed time grows by pollInterval for each timed-out wait, not by wall clock, and an
    // interrupted wait adds nothing. The number passed to onCountdown is the remaining time,
    // truncated to whole seconds. With timeoutMillis 10000 and pollInterval 1000, the callback
    // sees 9 down to 0, and the listener fires on the next pass.
    while(true) {

      if (mElapsedMillis >= timeoutMillis) {
        listener.onTimeout(timeoutCode);
        return;
      }

      try {
        // Wait for the next poll timer
        boolean wasCountDowned = condition.await(pollInterval,
            TimeUnit.MILLISECONDS);

        if (wasCountDowned) {
          return;
        }

        mElapsedMillis += pollInterval;
        TimeoutHelperThread.TimeoutCallback callback = callbackRef.get();
        if (callback != null) {
          int elapsedSeconds = (int) ((timeoutMillis - mElapsedMillis) / 1000);
          callback.onCountdown(elapsedSeconds);
        }
      } catch (InterruptedException e) {
        // An interruption is logged and the wait goes on
        LogFacade.warn("TimeoutLockHelperThread", "", e);
      }
    }

  }

}
