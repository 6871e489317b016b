/*
 * A file logger on external storage that stays silent by default. Only when it is enabled, or for
 * assert-priority entries, does it echo each entry to logcat and queue it for the dbl log files in
 * a folder named after the package.
 */
package com.intel.android.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ExternalFileLogger extends FileLogger {
    private volatile boolean enabled = false;

    public ExternalFileLogger(Context context) {
        super(getDirectory(context), "dbl", 10);
    }

    private static String getDirectory(Context context) {
        File file = Environment.getExternalStorageDirectory();
        return "" + file + File.separatorChar + context.getPackageName();
    }

    @Override
    protected void write(int level, String tag, String msg, Throwable e) {
        // 7 is the assert priority, the only level that passes while logging is disabled;
        // isLoggable applies the same test.
        if (enabled || 7 <= level) {
            Log.println(level, tag, e == null ? msg : (msg + '\n' + Log.getStackTraceString(e)));
            super.write(level, tag, msg, e);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return enabled || 7 <= level;
    }

}
