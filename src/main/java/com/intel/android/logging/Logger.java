/*
 * A sink for tagged messages by level, with optional throwables; the level numbers used with
 * isLoggable follow android.util.Log priorities, from 2 for verbose up to 7 for assert.
 */
package com.intel.android.logging;

public interface Logger {
    void verbose(String tag, String msg);

    void verbose(String tag, String msg, Throwable e);

    void setEnabled(boolean enabled);

    boolean isLoggable(String tag, int level);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable e);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable e);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable e);

    void error(String tag, String msg);
}
