package com.zenrivio.csp.common.log;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Saves the log messages to a file and to logcat at the same time.
 */
public class LogcatFileLogger extends FileLogger {

	/**
	 * When set, messages below the assert level are written as well.
	 */
	private static volatile boolean debugEnabled = false;
	
	/**
	 * Constructor
	 * @param appContext 
	 */
	public LogcatFileLogger(Context appContext) {
		// A count of 1 is raised to 2 by FileLogger, which keeps csp.log and csp1.log.
		super(getLogDirectory(appContext), "csp", 1);
		// This resets the static flag shared by all instances, so debug must be enabled after
		// construction, as LogConfig.initialize does.
		setDebugEnabled(appContext, false);
	}

	/**
	 * Gets the application's private log directory
	 * @param ctx 
	 */
	public static final String getLogDirectory(Context ctx) {
		File files_dir = ctx.getFilesDir();
		return files_dir.getAbsolutePath();
	}

	/**
	 * Set debug mode 
	 * @param ctx 
	 */
	public static void setDebugEnabled(Context ctx, boolean enabled) {
		debugEnabled = enabled;
	}
	
	/**
	 * Write logs to log file and logcat
	 * @param android_level
	 * @param tag
	 * @param format
	 * @param tr
	 */
	@Override
	protected void writeLog(int android_level, String tag, String format, Throwable tr) {

		// With debug off only ASSERT (7) passes. FileLogger's own methods log at most ERROR (6),
		// so they then write nothing.
		if (debugEnabled || Log.ASSERT <= android_level) {

			Log.println(android_level, tag, tr != null ? format + "\n"
					+ Log.getStackTraceString(tr) : format);

			super.writeLog(android_level, tag, format, tr);
		}
	}

}
