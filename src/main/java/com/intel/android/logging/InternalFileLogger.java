/*
 * Chains a file logger in front of whatever logger LogFacade held. install wraps the current
 * logger, and every logging call then goes first to that earlier logger and then into the ts files
 * in the app's private tslog folder. uninstall puts the earlier logger back and closes the file
 * logger. The static methods share the class lock, so install and uninstall never interleave with
 * each other.
 */
package com.intel.android.logging;

import android.content.Context;

import java.io.File;

/**
 * isLoggable is inherited from FileLogger and always answers true, so while this logger is
 * installed LogFacade.isLoggable is true for every tag and level, whatever the earlier logger
 * would say.
 */
public class InternalFileLogger extends FileLogger {
    /**
     * The logger that was current at install time, or null when there was none.
     */
    private Logger delegate;

    public static synchronized void uninstall() {
        Logger l = LogFacade.getLogger();
        if (l != null) {
            if (l instanceof InternalFileLogger) {
                // The earlier logger is restored before close, so LogFacade stops handing out this
                // logger before its writer shuts down.
                LogFacade.setLogger(((InternalFileLogger)l).delegate);
                ((InternalFileLogger)l).close();
            }
        }
    }

    public static synchronized void install(Context context) {
        Logger l = LogFacade.getLogger();
        // Installing twice keeps the existing file logger instead of wrapping it again.
        if (l == null || !(l instanceof InternalFileLogger))
            LogFacade.setLogger(new InternalFileLogger(context, l));
    }

    private InternalFileLogger(Context context, Logger delegate) {
        // Keeps ts.log plus up to four rotated files.
        super(getDirectory(context), "ts", 5);
        this.delegate = delegate;
    }

    public static String getDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "tslog";
    }

    public synchronized static boolean isInstalled() {
        Logger l = LogFacade.getLogger();
        return l != null && l instanceof InternalFileLogger;
    }

    @Override
    public void verbose(String tag, String msg) {
        if (delegate != null) {
            delegate.verbose(tag, msg);
        }
        super.verbose(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg, Throwable e) {
        if (delegate != null) {
            delegate.verbose(tag, msg, e);
        }
        super.verbose(tag, msg, e);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The inherited setEnabled does nothing, so the flag only affects the earlier logger.
        super.setEnabled(enabled);
        if (delegate != null) {
            delegate.setEnabled(enabled);
        }
    }

    @Override
    public void debug(String tag, String msg) {
        if (delegate != null) {
            delegate.debug(tag, msg);
        }
        super.debug(tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Throwable e) {
        if (delegate != null) {
            delegate.debug(tag, msg, e);
        }
        super.debug(tag, msg, e);
    }

    @Override
    public void info(String tag, String msg) {
        if (delegate != null) {
            delegate.info(tag, msg);
        }
        super.info(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
        if (delegate != null) {
            delegate.info(tag, msg, e);
        }
        super.info(tag, msg, e);
    }

    @Override
    public void warn(String tag, String msg) {
        if (delegate != null) {
            delegate.warn(tag, msg);
        }
        super.warn(tag, msg);
    }

    @Override
    public void warn(String tag, String msg, Throwable e) {
        if (delegate != null) {
            delegate.warn(tag, msg, e);
        }
        super.warn(tag, msg, e);
    }

    @Override
    public void error(String tag, String msg) {
        if (delegate != null) {
            delegate.error(tag, msg);
        }
        super.error(tag, msg);
    }
}
