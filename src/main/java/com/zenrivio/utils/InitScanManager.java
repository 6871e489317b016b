/*
 * Singleton holding the init-scan enable switch and a scan flag that only increases, both loaded
 * from and saved to the SETTINGS section of ConfigManager2. State changes happen under one lock.
 * Saves are posted to the BackgroundExecutor handler, which runs them in order after the in-memory
 * value is already updated. Observers are notified of scan completion through a content URI built
 * from the package name and the ContentResolver.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.config.ConfigUtils;

/**
 * The singleton class to keep the init scan state.
 */
public class InitScanManager {
    private static InitScanManager sInstance = null;

    private final Context context;
    private Uri scanUri = null;
    private int scanFlag = -1;

    private Object lock = new Object();
    private volatile boolean initScanEnabled = true;
    private Handler handler = BackgroundExecutor.getHandler();

    public static synchronized InitScanManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InitScanManager(context);
        }
        return sInstance;
    }

    private InitScanManager(Context context) {
        this.context = context.getApplicationContext();
        // The initial state comes from config, with init scan enabled and flag -1 when no value is
        // stored.
        initScanEnabled = ConfigManager2.getInstance(this.context).getBoolean(
                "SETTINGS", "initScanEnable", true);
        scanFlag = ConfigManager2.getInstance(this.context).getInt("SETTINGS",
                "initScanFlag", -1);
    }

    /**
     * advanceScanFlag: raise the scan flag to the newest version
     * @param newFlag
     *            the newest scan flag
     * @return the new scan flag
     */
    public int advanceScanFlag(final int newFlag) {
        synchronized (lock) {
            // While init scan is disabled, the flag is frozen and the current value is returned.
            if (!initScanEnabled) {
                return scanFlag;
            } else if (newFlag > scanFlag) {
                scanFlag = newFlag;
                // The flag is captured before posting, so the queued write saves this value even
                // if the flag advances again before the write runs. Example: the flag is 3;
                // advancing to 5 saves "5" and returns 5, and a later advance to 4 returns 5
                // unchanged.
                final int flagValue = scanFlag;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConfigManager2.getInstance(context).setConfig(
                                "SETTINGS",
                                "initScanFlag",
                                Integer.toString(flagValue));
                        ConfigUtils.notifyConfigChanged(context);
                    }
                });
            }

            return scanFlag;
        }
    }

    /**
     * Register init scan check finish observer.
     */
    public void registerObserver(ContentObserver observer) {
        if (observer != null && context != null) {
            LogFacade.debug("VsmInitScan", "register init scan check DONE.");
            // With notifyForDescendants set to true, the observer also hears changes to URIs below
            // the scan URI.
            context.getContentResolver().registerContentObserver(getScanUri(), true, observer);
        }
    }

    /**
     * Unregister init scan check finish observe
     */
    public void unregisterObserver(ContentObserver observer) {
        if (observer != null && context != null) {
            LogFacade.debug("VsmInitScan", "unregister init scan check DONE.");
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Get the resolver uri for init scan check.
     */
    public Uri getScanUri() {
        if (scanUri == null) {
            scanUri = Uri.parse("content://" + context.getPackageName() + "/initScanCheck");
        }
        return scanUri;
    }

    /**
     * Get the scan flag
     */
    public int getScanFlag() {
        synchronized (lock) {
            return scanFlag;
        }
    }

    /**
     * Is scan enabled.
     */
    public boolean isInitScanEnabled() {
        synchronized (lock) {
            return initScanEnabled;
        }
    }

    /**
     * Enable or disable init scan.
     */
    public void setInitScanEnabled(final boolean enable) {
        synchronized (lock) {
            // The in-memory switch changes at once, while the saved copy is written later on the
            // handler as "true" or "false".
            initScanEnabled = enable;
            if (LogFacade.isLoggable("VsmInitScan", Log.DEBUG)) {
                LogFacade.debug("VsmInitScan", "set vsm init scan :" + enable);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConfigManager2.getInstance(context).setConfig(
                            "SETTINGS",
                            "initScanEnable",
                            Boolean.toString(enable));
                }
            });
        }
    }

    /**
     * Notify init scan finished.
     */
    public void notifyScanDone() {
        if (context != null) {
            LogFacade.debug("VsmInitScan", "notify init scan check DONE.");
            // Wakes every ContentObserver registered on the scan URI, with no specific observer
            // excluded.
            context.getContentResolver().notifyChange(getScanUri(), null);
        }
    }
}
