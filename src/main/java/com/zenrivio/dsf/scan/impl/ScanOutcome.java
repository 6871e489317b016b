package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.scan.core.ScanResult2;

/**
 * Holds a scan result together with its items.
 */
public final class ScanOutcome {
    private ScanResult2 scanResult = null;
    private ScanItem[] items = null;

    private ScanOutcome(ScanResult2 scanResult, ScanItem[] items) {
        this.scanResult = scanResult;
        this.items = items;
    }

    public static ScanOutcome create(ScanResult2 scanResult, ScanItem[] items) {
        return new ScanOutcome(scanResult, items);
    }

    /**
     * @return the scanResult
     */
    public ScanResult2 getScanResult() {
        return scanResult;
    }

    /**
     * @return the items
     */
    public ScanItem[] getItems() {
        return items;
    }

}
