/*
 * Abstract base for the on-access scanners: subclasses supply enable, disable and a scan name, and
 * share the context, started flag and realtime scan manager set here.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.vsm.sdk.RealtimeScanManager;

/**
 * BaseScanner (class) - Base class for all the scanner implementations
 * 
 */
public abstract class BaseScanner {
    protected Context context = null;
    protected boolean started = false;
    protected RealtimeScanManager sdkScanner = null;
    
    public abstract String getScanName();
    
    public boolean isStarted() { return started; }

    public abstract void enable();
    
    public abstract void disable();
    
    public BaseScanner(Context context, RealtimeScanManager sdkScanner) {
        // Keeps the application context rather than the caller's, so a short-lived context such as
        // an activity is not held.
        this.context = context.getApplicationContext();
        this.sdkScanner = sdkScanner;
    }
}
