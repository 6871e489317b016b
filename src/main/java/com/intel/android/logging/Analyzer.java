/*
 * Optional timing traces. Each start overload logs a "[start]" line and returns the current
 * thread's CPU time, and the matching stop overload logs "[end]" with the time elapsed since that
 * value. While the static flag is off, every start returns 0 and stop does nothing. Every line is
 * prefixed with the current thread's name.
 */
package com.intel.android.logging;

import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.RunnableFuture;

public class Analyzer {
    private static boolean enabled = false;

    /**
     * Pass the returned value to the stop overload for the same subject on the same thread,
     * because currentThreadTimeMillis counts only this thread's running time.
     */
    public static long start(Message m) {
        long st = 0L;
        if (enabled) {
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(m) + " [start]");
            st = SystemClock.currentThreadTimeMillis();
        }
        return st;
    }

    public static long start(String m) {
        long st = 0L;
        if (enabled) {
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(m) + " [start]");
            st = SystemClock.currentThreadTimeMillis();
        }
        return st;
    }

    public static <T> long start(RunnableFuture<T> track) {
        long st = 0L;
        if (enabled) {
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(track.toString()) + " [start]");
            st = SystemClock.currentThreadTimeMillis();
        }
        return st;
    }

    public static void stop(Message m, long st) {
        if (enabled)  {
            // Example: start returned 120 and the thread has now run until 155, so the line ends
            // "spanned: 35"; time spent blocked or sleeping is not counted.
            long spanned = SystemClock.currentThreadTimeMillis() - st;
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(m) + " [end] spanned: " + spanned);
        }
    }

    public static void stop(String m, long st) {
        if (enabled) {
            long spanned = SystemClock.currentThreadTimeMillis() - st;
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(m) + " [end] spanned: " + spanned);
        }
    }

    public static <T> void stop(RunnableFuture<T> track, long st) {
        if (enabled) {
            long spanned = SystemClock.currentThreadTimeMillis() - st;
            if (LogFacade.isLoggable("Analyzer", 3))
                LogFacade.debug("Analyzer", describe(track.toString()) + " [end] spanned: " + spanned);
        }
    }

    private static String describe(Message m) {
        return describe("Message " + m);
    }

    private static String describe(String m) {
        // Example: start("load") on the main thread logs "main :: load [start]".
        return Thread.currentThread().getName() + " :: " + m;
    }
}
