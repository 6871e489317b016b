/*
 * Measures bytes sent and received outside the mobile network while protection is active, through
 * one shared instance from getInstance. startProtection and stopProtection bracket each protected
 * session by moving a baseline, nonProtectedTraffic, so protectedTraffic accumulates across
 * sessions instead of restarting. While a session is active, the getters refresh the protected
 * total from live counters. Otherwise they return the value frozen by the last stopProtection. The
 * counts come from TrafficStats totals since boot.
 */
package com.zenrivio.wifiprotection;

import android.net.TrafficStats;

import com.intel.android.logging.LogFacade;

import java.text.DecimalFormat;

public class TrafficCounter {

    private static final String logTag = TrafficCounter.class.getSimpleName();

    private long nonProtectedTraffic ;
    private long protectedTraffic ;
    private boolean protectionActive;
    private static TrafficCounter instance = null;

    private TrafficCounter() {
        nonProtectedTraffic = 0;
        protectedTraffic = 0;
        protectionActive = false;
    }

    /**
     * Returns "0 Byte" for zero or negative input, "1 Byte" for one, and "N Bytes" up to and
     * including 1024. Larger values are divided by 1024 for each unit step; for example 3072 gives
     * size 3 and "3 KB".
     */
    private String formatBytes(long nonMobileTraffic) {
        String readableSize = "";
        if (nonMobileTraffic > 0) {
            if (nonMobileTraffic == 1) {
                readableSize = "1 Byte";
            } else {
                DecimalFormat decFormat = new DecimalFormat("###.#");
                long noUnits = 1024;
                readableSize = nonMobileTraffic + " Bytes";
                float size = nonMobileTraffic;
                if (nonMobileTraffic > noUnits) {
                    // KBytes
                    size = nonMobileTraffic / noUnits;
                    readableSize = " KB";
                    if (size > noUnits) {
                        // MBytes
                        size = size / noUnits;
                        readableSize = " MB";
                        if (size > noUnits) {
                            // GBytes
                            size = size / noUnits;
                            readableSize = " GB";
                            if (size > noUnits) {
                                // TBytes
                                readableSize = " TB";
                            }
                        }
                    }
                    readableSize = decFormat.format(size) + readableSize;
                }
                readableSize = String.valueOf(readableSize);
            }
        } else {
            readableSize = "0 Byte";
        }
        return readableSize;
    }

    public static synchronized TrafficCounter getInstance() {
        if (instance == null) {
            if (LogFacade.isLoggable(logTag, 3)) {
                LogFacade.debug(logTag, " mInstance is null");
            }
            instance = new TrafficCounter();
        }
        return instance;
    }

    /**
     * Sums received and transmitted bytes on all interfaces minus those on mobile interfaces, so
     * Wi-Fi and other non-mobile traffic are what is counted.
     */
    private long getNonMobileTraffic() {
        long nonMobileTraffic = TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
        nonMobileTraffic += TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "total = " + nonMobileTraffic + "ReadableSize = " + formatBytes(nonMobileTraffic));
        }
        return nonMobileTraffic;

    }

    public void startProtection() {
            protectionActive = true;
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "protectionStarts mCurrentSessionProtectedTraffic= " + protectedTraffic);
            }
            // Sets the baseline so that the live count minus the baseline equals the protected
            // total so far. For example, with 500 bytes already protected and a live count of
            // 2000, the baseline becomes 1500.
            nonProtectedTraffic = (getNonMobileTraffic() - protectedTraffic);
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "protectionStarts mCurrentSessionNonProtectedTraffic= " + nonProtectedTraffic);
            }
    }
    public void stopProtection() {
            protectionActive = false;
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "protectionStops mCurrentSessionNonProtectedTraffic= " + nonProtectedTraffic);
            }
            // Freezes the protected total. For example, a live count of 2300 against a baseline of
            // 1500 stores 800: the earlier 500 plus 300 from this session.
            protectedTraffic = (getNonMobileTraffic() - nonProtectedTraffic);
            if (LogFacade.isLoggable(logTag, 4)) {
                LogFacade.info(logTag, "protectionStops mCurrentSessionProtectedTraffic= " + protectedTraffic);
            }

    }

    public long getProtectedTraffic() {
        if (protectionActive ) {
            protectedTraffic = (getNonMobileTraffic() - nonProtectedTraffic);
        }
        return protectedTraffic;
    }

    public String getProtectedTrafficText() {
        if (protectionActive) {
            protectedTraffic = (getNonMobileTraffic() - nonProtectedTraffic);
        }
        return formatBytes(protectedTraffic);
    }
}
