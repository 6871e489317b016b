package com.zenrivio.utils;

import android.content.Context;

import java.io.File;

/**
 * Process-wide singleton that caches whether the ARP table file is present.
 */
public class ArpChecker implements FeatureCheck {

    private static ArpChecker instance = null;

    private Boolean arpExists = null;

    /**
     * default ctor.
     */
    protected ArpChecker() {
        // skip
    }

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized FeatureCheck getInstance() {
        if (null == instance) {
            instance = new ArpChecker();
        }

        return instance;
    }

    /**
     * Checks to see if the platform has an /proc/net/arp file (ARP Table)
     * 
     * @param context
     *            Android application context
     * @return true if the ARP file exists.
     */
    @Override
    public synchronized boolean isAllowed(Context context) {
        // Checked once; the cached answer is kept for the life of the process.
        if (null == arpExists) {
            arpExists = new File("/proc/net/arp").exists();
        }

        return arpExists;
    }

}
