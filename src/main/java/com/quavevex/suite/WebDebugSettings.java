/*
 * File logger whose enable switch also turns WebView content debugging on or off, so one debug
 * setting controls both.
 */
package com.quavevex.suite;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.intel.android.logging.ExternalFileLogger;

class WebDebugSettings extends ExternalFileLogger {

    public WebDebugSettings(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The WebView switch exists only from KitKat (API 19); on older devices only the file
        // logger is toggled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(enabled);
    }
}
