package com.zenrivio.cloudscan.scan;

import android.content.Context;

/**
 * This class is responsible for handling the switch on the cloud scan. The
 * scanner is started when the first module is enabled and stopped when the
 * last one is disabled.
 * 
 */
public class CloudScanSwitch {
    private Context context;

    /** Whether the app scan is enabled */
    private boolean appScanEnabled = false;

    /** Whether the reputation is enabled */
    private boolean reputationEnabled = false;

    /**
     * To hold the instance of this class.
     */
    private static volatile CloudScanSwitch instance;

    /**
     * Connection configuration for the server
     * 
     */
    public static class ServerConfig {
        /** Server URL */
        public String url;

        /** Server MAC key */
        public String macKey;
    }

    /**
     * Default constructor
     */
    private CloudScanSwitch() {

    }

    /**
     * To return this class's instance.
     * 
     * @param context
     *            the application's context.
     * @return The instance.
     */
    public static CloudScanSwitch getInstance(Context context) {
        // Double-checked locking on the volatile field. Only the first caller's context is used,
        // and settings are loaded once.
        if (instance == null) {
            synchronized (CloudScanSwitch.class) {
                if (instance == null) {
                    instance = new CloudScanSwitch();
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Init the instance.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();

        CloudSettings settings = (CloudSettings) SettingsHolder.getInstance(this.context);
        settings.load();
    }

    /**
     * Start the scheduler of scanning.
     */
    private void startScheduler() {
        // Assumes the holder returns a CloudScannerImpl; any other scanner makes this cast fail.
        CloudScannerImpl scanner = (CloudScannerImpl) CloudScannerHolder.getInstance(context);

        scanner.start();
    }

    /**
     * Stop the server lookup.
     */
    private void stopScheduler() {
        CloudScannerImpl scanner = (CloudScannerImpl) CloudScannerHolder.getInstance(context);

        scanner.stop();
    }

    /**
     * Enable the cloud app scan(Application scan).
     */
    public synchronized void enableAppScan() {
        // Starts the scheduler only when the other feature is off. If reputation is already on,
        // the scanner was started by it.
        this.appScanEnabled = true;
        if (!reputationEnabled) {
            startScheduler();
        }
    }

    /**
     * To disable the cloud app scan(Application scan).
     */
    public synchronized void disableAppScan() {
        // Stops the scheduler only when reputation is also off, so one remaining feature keeps it
        // running.
        this.appScanEnabled = false;
        if (!reputationEnabled) {
            stopScheduler();
        }
    }

    /**
     * To check if the cloud app scan is enabled or not.
     * 
     * @return true, false
     */
    public synchronized boolean isAppScanEnabled() {
        return appScanEnabled;
    }

    /**
     * To enable the cloud reputation scan.
     */
    public synchronized void enableReputation() {
        this.reputationEnabled = true;

        // Starts the scheduler only when the other feature is off. If app scan is already on, the
        // scanner was started by it.
        if (!appScanEnabled) {
            startScheduler();
        }
    }

    /**
     * To disable the cloud reputation scan.
     */
    public synchronized void disableReputation() {
        this.reputationEnabled = false;
        // Stops the scheduler only when both features are off.
        if (!appScanEnabled) {
            stopScheduler();
        }
    }

    /**
     * To check if the reputation feature is enabled or not.
     * 
     * @return true, is enabled.
     */
    public synchronized boolean isReputationEnabled() {
        return this.reputationEnabled;
    }

    /**
     * check if any module is enabled.
     * 
     * @return true, false
     */
    public synchronized boolean isAnyEnabled() {
        return reputationEnabled || appScanEnabled;
    }

    /**
     * To return the instance of the scannner.
     * 
     * @return the instance.
     */
    public CloudScanner getScanner() {
        // Not synchronized and independent of the switch state; a scanner is returned even while
        // both features are disabled.
        return CloudScannerHolder.getInstance(context);
    }

    /**
     * To return the instance of the ReputationManager.
     * 
     * @return the instance.
     */
    public ReputationManager getReputationManager() {
        return ReputationManager.getInstance(context);
    }

    /**
     * To return the instance of the ActionReportManager.
     * 
     * @return the instance.
     */
    public ActionReportManager getReportManager() {
        return ActionReportManager.getInstance(context);
    }

    /**
     * To return the instance of the Settings.
     * 
     * @return the instance.
     */
    public SettingsStore getSettings() {
        return SettingsHolder.getInstance(context);
    }
}
