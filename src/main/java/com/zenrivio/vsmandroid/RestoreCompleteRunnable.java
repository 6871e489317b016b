/*
 * Starts, from the background executor, a rescan of the package ids collected by a finished
 * restore task, using the fragment's startRestoreScan.
 */
package com.zenrivio.vsmandroid;

class RestoreCompleteRunnable implements Runnable {
    final RestoreThreatsTask restoreTask;

    RestoreCompleteRunnable(RestoreThreatsTask restoreTask) {
        this.restoreTask = restoreTask;
    }

    @Override
    public void run() {
        // Rescan the restored applications.
        restoreTask.fragment.startRestoreScan(restoreTask.restoredIds);
    }
}
