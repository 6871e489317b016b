package com.zenrivio.cloudscan.scan;

/**
 * PackageScanEntry is a data holder of scanning package.
 */
class PackageScanEntry {

    public AppInfo appInfo;
    /**
     * Values 0 to 3 are accepted, but only 0 and 1 have query methods.
     */
    private int state = 0; // 0 idle, 1 scanning

    public long timestamp = 0;
    public ScanListener listener = null;

    PackageScanEntry(AppInfo appInfo) {
        this.appInfo = appInfo;
        // Creation time in milliseconds since the epoch.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Set the scanning state of package.
     * @param newState the state value
     */
    synchronized void setState(int newState) {
        // Values outside 0 to 3 are ignored, and the old state is kept.
        if (newState >= 0 && newState <= 3) {
            state = newState;
        }
    }

    synchronized boolean isScanning() {
        return state == 1;
    }

    synchronized boolean isIdle() {
        return state == 0;
    }
    /**
     * ScanListener callback of scan result.
     */
    public interface ScanListener {

        /**
         * Call back to notify when scan complete without flagging.
         *
         * @param criteria The scan result.
         */
        public void onScanComplete(ScanCriteria criteria);

        /**
         * Call back to notify when scan finished with flags.
         * @param packageName The scan package name
         * @param results the scan results
         */
        public void onScanFlagged(String packageName, int results);
    }
}
