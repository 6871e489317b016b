/*
 * A static entry point that forwards each logging call to one replaceable Logger. When no logger
 * is set, every call does nothing and isLoggable returns false.
 */
package com.intel.android.logging;

public final class LogFacade {
    /**
     * Null until setLogger is called; setLogger(null) turns logging off again.
     */
    private static volatile Logger logger = null;

    /**
     * The getter and setter are synchronized, which serializes them with each other, while the
     * volatile field makes the latest value visible to readers.
     */
    public synchronized static Logger getLogger() {
        return logger;
    }

    public synchronized static void setLogger(Logger value) {
        logger = value;
    }

    public static void verbose(String tag, String msg) {
        // The logger is read once into a local, so a concurrent setLogger cannot swap in null
        // between the check and the call; every method follows this pattern.
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.verbose(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable e) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.verbose(tag, msg, e);
        }
    }

    /**
     * Callers test this before building costly messages; it returns false when no logger is
     * installed.
     */
    public static boolean isLoggable(String tag, int level) {
        Logger loggerFlag = getLogger();
        return loggerFlag != null && loggerFlag.isLoggable(tag, level);
    }

    public static void debug(String tag, String msg) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.debug(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable e) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.debug(tag, msg, e);
        }
    }

    public static void info(String tag, String msg) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.info(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable e) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.info(tag, msg, e);
        }
    }

    public static void warn(String tag, String msg) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.warn(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable e) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.warn(tag, msg, e);
        }
    }

    public static void error(String tag, String msg) {
        Logger loggerFlag = getLogger();
        if (loggerFlag != null) {
            loggerFlag.error(tag, msg);
        }
    }
}
