/*
 * Writes a plain-text detection log on external storage: when device and real-time scans start and
 * stop, which scanned files the DAT or cloud source found clean, each threat found, and cloud
 * reputation entries. Scan-manager callbacks wrap their work in Runnables and hand them through
 * postToLogThread to one low-priority LogThread, which runs them in order so file writes happen
 * off the callers' threads. Every writer appends to SeparateDetectionLog.txt and, once that file
 * reaches maxLogSize, moves it into numbered archives first. start() must run before anything is
 * logged, since it creates the worker, registers the observers and sets enabled; stop() undoes all
 * three.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.ReputationManager;
import com.zenrivio.cloudscan.scan.ReputationManager.ReputationObserver;
import com.zenrivio.cloudscan.scan.ScanCriteria;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanManager.DeviceScanListener;
import com.zenrivio.vsm.sdk.DeviceScanManager.ScanEvent;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.RealtimeScanManager.RealtimeScanListener;
import com.zenrivio.vsm.sdk.SdkRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Log for separate detection on device scan, real time scan and cloud detection
 */
public class SeparateDetectionLogger {

    /**
     * Size threshold in bytes, compared with File.length(); at 524288 bytes (512 KiB) or more, the
     * next write archives the current file before opening it.
     */
    private final long maxLogSize = 524288;
    /**
     * Highest archive number; archives 1 through this count can exist, and rotation deletes the
     * one carrying this number.
     */
    private final int maxArchiveCount = 10;

    /**
     * Read once in the constructor; a scanned object's id or a threat's source weight is compared
     * with these two to label an entry "DAT" or "Cloud".
     */
    private final int datSourceId;
    private final int cloudSourceId;

    /**
     * Set by start() and cleared by stop(); every public log method checks it when it runs, so
     * tasks the worker runs after stop() has cleared it write nothing.
     */
    private boolean enabled = false;
    /**
     * Guarded by threadLock; null when no worker is running, and postToLogThread then drops the
     * task.
     */
    private LogThread logThread = null;
    private Object threadLock = new Object();
    /**
     * Created on the first getInstance call with a non-null context, guarded by that method's
     * class lock.
     */
    private static SeparateDetectionLogger instance = null;
    private Context appContext = null;
    private DeviceScanManager deviceScanMgr = null;
    private RealtimeScanManager realtimeScanMgr = null;
    private ReputationManager cloudScanMgr = null;

    /**
     * Its monitor guards the three flags, while the queue is a concurrent one, so run() can poll
     * it without holding the monitor and requestLog callers are not blocked during file writes.
     */
    private class LogThread extends Thread {
        private boolean logRequested = false;
        private boolean exitRequested = false;
        private boolean exited = false;

        private Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();

        /**
         * Blocks the caller until run() has reached its finally block and set exited. Because
         * stopLogThread calls this while holding threadLock, postToLogThread callers also wait
         * until the worker is gone.
         */
        public void requestExit() {
            LogFacade.debug("VsmSeparateDetectionLog", "requestExit !");
            synchronized (this) {
                exitRequested = true;
                notify();

                // requestLog's notify and run()'s own wakeups use this same monitor, so the loop
                // re-checks exited rather than trusting any single wakeup.
                while (!exited) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        LogFacade.warn("VsmSeparateDetectionLog", "requestExit exception", e);
                    }
                }
            }
        }

        /**
         * Adding the task and setting the flag happen together under the monitor, so run() cannot
         * check the flag between them and go back to waiting while a task sits unseen in the
         * queue.
         */
        public void requestLog(Runnable task) {
            LogFacade.debug("VsmSeparateDetectionLog", "requestLog !");
            synchronized (this) {
                pendingTasks.add(task);
                logRequested = true;
                notify();
            }
        }

        public void run() {
            try {
                LogFacade.debug("VsmSeparateDetectionLog", "LogThread start !");
                // Reset when the thread starts; only the finally block sets it true, which is what
                // requestExit waits for.
                exited = false;
                for (;;) {
                    Runnable task = null;

                    synchronized (this) {
                        for (;;) {
                            // Exit is checked before logRequested, so if both are set the thread
                            // returns without draining; the finally block then discards whatever
                            // is still queued.
                            if (exitRequested) {
                                LogFacade.debug("VsmSeparateDetectionLog", "LogThread exit requested !");
                                exitRequested = false;
                                return;
                            }

                            // The flag is cleared before draining; a request arriving during the
                            // drain sets it again, forcing one more pass even if the drain already
                            // took that task.
                            if (logRequested) {
                                LogFacade.debug("VsmSeparateDetectionLog", "LogThread log requested !");
                                logRequested = false;
                                break;
                            }

                            LogFacade.debug("VsmSeparateDetectionLog", "LogThread wait !");
                            // A wakeup with neither flag set simply loops back and waits again.
                            wait();
                        }
                    }

                    // Tasks run in the order they were queued, one at a time on this thread.
                    while ((task = pendingTasks.poll()) != null) {
                        LogFacade.debug("VsmSeparateDetectionLog", "LogThread write log");
                        task.run();
                    }
                }
            } catch (Exception e) {
                // An exception thrown by any task ends the worker loop; the finally block below
                // then clears the remaining queue.
                LogFacade.warn("VsmSeparateDetectionLog", "LogThread exception: ", e);
            } finally {
                try {
                    pendingTasks.clear();
                } catch (Exception e1) {
                    LogFacade.verbose("VsmSeparateDetectionLog", "LogThread clear queue exception: ", e1);
                }
                // Setting exited and calling notifyAll under the monitor is what releases a
                // requestExit caller.
                synchronized (this) {
                    exited = true;
                    notifyAll();
                }
                LogFacade.debug("VsmSeparateDetectionLog", "LogThread exited !");
            }
        }
    }

    /**
     * Each callback captures its arguments in a Runnable and posts it, so the scan manager's
     * thread does no file I/O; scanning and cancel events are ignored.
     */
    private DeviceScanListener deviceScanObserver = new DeviceScanListener() {

        @Override
        public void onThreatDetected(ScanEvent event, ScanResult2 result) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        logThreats(result.getThreats());
                    }
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onObjectScanned(ScanEvent event, final ScanObj scanObj, final int sourceId) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logScanObject(scanObj, sourceId);
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onFinish(ScanEvent event, int status, List<ScanResult2> results) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logStop("Device scan");
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onStart(ScanEvent event) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logStart("Device scan");
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onScanning(ScanEvent event, ScanObj scanObj) {
        }

        @Override
        public void onCanceled(ScanEvent event) {
        }
    };

    /**
     * Same pattern as the device listener, labelled "Real time scan" in start and stop lines.
     */
    private RealtimeScanListener realtimeScanObserver = new RealtimeScanListener() {

        @Override
        public void onFinish(String scanId, String scanType, List<ScanResult2> results) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logStop("Real time scan");
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onThreatDetected(final ScanResult2 result) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        logThreats(result.getThreats());
                    }
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onStart(String scanId, String scanType) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logStart("Real time scan");
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onObjectScanned(final ScanObj scanObj, final int sourceId) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    logScanObject(scanObj, sourceId);
                }
            };

            postToLogThread(task);
        }
    };

    /**
     * Only entry updates are logged; package removals are ignored.
     */
    private ReputationObserver reputationObserver = new ReputationObserver() {

        @Override
        public void onEntriesUpdated(final List<ScanCriteria> appRepList) {
            if (LogFacade.isLoggable("VsmSeparateDetectionLog", 3)) {
                LogFacade.debug("VsmSeparateDetectionLog", "ReputationObserver.onChange appRepList.size:" + appRepList.size());
            }

            Runnable task = new Runnable() {
                // Copied when the callback fires, so later changes to the caller's list do not
                // alter what the worker thread writes.
                private final List<ScanCriteria> snapshot = new ArrayList<ScanCriteria>(appRepList);

                @Override
                public void run() {
                    if (appRepList != null) {
                        logReputationEntries(snapshot);
                    }
                }
            };

            postToLogThread(task);
        }

        @Override
        public void onPackagesRemoved(List<String> packageNames) {
        }

    };

    /**
     * Holding threadLock keeps logThread from being replaced or set to null between the null check
     * and the call.
     */
    private void postToLogThread(Runnable task) {
        synchronized(threadLock){
            if (logThread != null) {
                logThread.requestLog(task);
            }
        }
    }

    /**
     * Keeps the application context, not the given one, looks up the two scan managers by service
     * name and reads both source weights once, so a later change to either weight is not seen by
     * this instance.
     */
    private SeparateDetectionLogger(Context context) {
        appContext = context.getApplicationContext();

        deviceScanMgr = (DeviceScanManager) SdkRegistry.getInstance(appContext).getService("sdk:DeviceScanMgr");
        realtimeScanMgr = (RealtimeScanManager) SdkRegistry.getInstance(appContext).getService("sdk:RealtimeScanMgr");
        cloudScanMgr = CloudScanSwitch.getInstance(appContext).getReputationManager();

        datSourceId = McsScanEngineScanner.getWeight(appContext);
        cloudSourceId = CloudAppScanner.readCloudWeight(appContext);
    }

    /**
     * A null context just returns the current instance, which is null until some call passes a
     * non-null context; only the first such context is used.
     */
    public static synchronized SeparateDetectionLogger getInstance(
            Context context) {
        if (context != null) {
            if (instance == null) {
                instance = new SeparateDetectionLogger(context);
            }
        }
        return instance;
    }

    /**
     * Stamps the line with the current time in both Time form and raw milliseconds.
     */
    private void logStart(String service){
        Time startTime = new Time();
        long currTimeinMs = Calendar.getInstance().getTimeInMillis();
        startTime.set(currTimeinMs);
        appendLogLine(service + " start at : ", startTime, currTimeinMs);
    }

    /**
     * Used by logStart and logStop. format2445 gives the time to the second and the remainder of
     * the milliseconds is appended after "M": at 1234567 ms that is 567, giving "M567"; the value
     * is not padded, so 5 ms gives "M5". Each line ends with a blank line.
     */
    private void appendLogLine(String prefixStr, Time time, long currTimeinMs) {
        if (isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            File newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
            FileOutputStream fostream = null;
            // The size check happens before opening; after archiving renames the old file away,
            // the File for the same path is rebuilt and appending creates a new empty log.
            if (isLogFileFull(newFile)) {
                archiveLogFile(newFile);
                newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
            }
            try {
                // Append mode, so existing entries are kept; the stream is opened and closed for
                // every line.
                fostream = new FileOutputStream(newFile, true);
                long dif = currTimeinMs % 1000;
                fostream.write((prefixStr + time.format2445() + "M" + String.valueOf(dif) + "\n\n").getBytes());

            } catch (IOException e) {
                LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e);
            } finally {
                if (fostream != null) {
                    try {
                        fostream.close();
                    } catch (IOException e) {
                        LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e);
                    }
                }
            }
        }
    }

    /**
     * Returns false for null, a missing file or a directory, so only an existing regular file can
     * trigger archiving.
     */
    private boolean isLogFileFull(File newFile) {
        if ((newFile != null) && newFile.isFile() && newFile.exists()) {
            if (newFile.length() >= maxLogSize) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shifts numbered archives up by one, highest first so no rename lands on a file not yet
     * moved. With maxArchiveCount 10: 10 is deleted, then 9 becomes 10, 8 becomes 9, down to 1
     * becoming 2, leaving slot 1 free. Missing numbers are skipped and rename results are not
     * checked.
     */
    private void rotateArchives(final File device_path) {
        if ((device_path != null) && device_path.isDirectory() && device_path.exists()) {
            LogFacade.debug("VsmSeparateDetectionLog", "renamePreviousFiles");
            File tmpFile = new File(device_path.toString() + "/" + maxArchiveCount + "-SeparateDetectionLog.txt");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            for (int i = maxArchiveCount - 1; i > 0; i--) {
                File oldFile = new File(device_path.toString() + "/" + i + "-SeparateDetectionLog.txt");

                if (oldFile.exists()) {
                    File newFile = new File(device_path.toString() + "/" + (i+1) + "-SeparateDetectionLog.txt");
                    oldFile.renameTo(newFile);
                }
            }
        }
    }

    /**
     * The leading CRLF separates the stop line from the entries written during the scan.
     */
    private void logStop(String serviceName) {
        Time endTime = new Time();
        long currTimeinMs = Calendar.getInstance().getTimeInMillis();
        endTime.set(currTimeinMs);
        appendLogLine("\r\n" + serviceName + " stop at : ", endTime, currTimeinMs);
    }

    /**
     * After rotation the current log becomes 1-SeparateDetectionLog.txt; archives always go to the
     * external storage root, whatever directory device_file is in.
     */
    private void archiveLogFile(File device_file) {
        if ((device_file != null) && device_file.isFile() && device_file.exists()) {
            LogFacade.debug("VsmSeparateDetectionLog", "renameLogFiles");
            File path = Environment.getExternalStorageDirectory();

            rotateArchives(path);

            File newFile = new File(path.toString() + "/1-SeparateDetectionLog.txt");
            device_file.renameTo(newFile);
        }
    }

    /**
     * Replaces logThread without stopping any existing worker, which is why start() calls
     * stopLogThread first.
     */
    private void startLogThread() {
        synchronized (threadLock) {
            logThread = new LogThread();
            logThread.setPriority(Thread.MIN_PRIORITY);
            logThread.start();
        }
    }

    /**
     * Waits for the worker to exit before clearing the field, so once this returns no queued task
     * of the old worker can still run.
     */
    private void stopLogThread() {
        synchronized (threadLock) {
            if (logThread != null) {
                logThread.requestExit();
                logThread = null;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; any other state, including read-only, means the writers skip the
     * write.
     */
    private boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Stopping first means a repeated start() leaves exactly one worker, with a fresh, empty
     * queue.
     */
    public void start() {
        stopLogThread();
        startLogThread();

        deviceScanMgr.addObserver(deviceScanObserver);
        realtimeScanMgr.addObserver(realtimeScanObserver);
        cloudScanMgr.addObserver(3, reputationObserver);

        enabled = true;
    }

    /**
     * Called from the worker's tasks; only the object's path goes to logCleanScan, and a null
     * object is ignored.
     */
    public void logScanObject(final ScanObj scanObj, final int srcId) {
        if (enabled && (scanObj != null)) {
            String path = scanObj.getPath();
            logCleanScan(path, srcId);
        }
    }

    /**
     * Records only objects scanned by the DAT or cloud source; any other id, an empty path or
     * unmounted storage writes nothing. Each line is the time, "M" with milliseconds, the path,
     * "Clean" and the source label, ending in CRLF.
     */
    public void logCleanScan(final String path, final int srcId) {
        if (enabled && ((srcId == datSourceId) || (srcId == cloudSourceId))) {
            if (!TextUtils.isEmpty(path) && isStorageMounted()) {
                File device_path = Environment.getExternalStorageDirectory();
                File newFile = new File(device_path.toString() + "/SeparateDetectionLog.txt");
                FileOutputStream fostream = null;
                if (isLogFileFull(newFile)) {
                    archiveLogFile(newFile);
                    newFile = new File(device_path.toString() + "/SeparateDetectionLog.txt");
                }
                try {
                    fostream = new FileOutputStream(newFile, true);
                    Time logTime = new Time();
                    long currTimeinMs = Calendar.getInstance().getTimeInMillis();
                    logTime.set(currTimeinMs);

                    String srcStr = null;
                    // DAT is tested first, so if both weights are equal the entry is labelled
                    // "DAT".
                    if (srcId == datSourceId) {
                        srcStr = "DAT";
                    } else if (srcId == cloudSourceId) {
                        srcStr = "Cloud";
                    }

                    long dif = currTimeinMs % 1000;
                    fostream.write((logTime.format2445() + "M" + String.valueOf(dif) + " " + path + " Clean " + srcStr + "\r\n").getBytes());

                    if (LogFacade.isLoggable("VsmSeparateDetectionLog", 3)) {
                        LogFacade.debug("VsmSeparateDetectionLog", logTime.format2445() + "M" + String.valueOf(dif) + " " + path + " Clean " + srcStr + "\n");
                    }
                } catch (IOException e1) {
                    LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e1);
                } finally {
                    if (fostream != null) {
                        try {
                            fostream.close();
                        } catch (IOException e) {
                            LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one line per entry, all stamped with a single time taken before the loop and, unlike
     * the other writers, with no millisecond suffix. Which fields appear depends on which of
     * appInfo, hashRule and certRule are non-null; malware details are added only under certRule.
     * A null or empty list writes nothing.
     */
    public void logReputationEntries(final List<ScanCriteria> appRepList) {
        if (enabled && (appRepList != null) && (appRepList.size() != 0)) {
            if (isStorageMounted()) {
                if (LogFacade.isLoggable("VsmSeparateDetectionLog", 3)) {
                    LogFacade.debug("VsmSeparateDetectionLog", "appendRepLog appRepList.size:" + appRepList.size());
                }
                File path = Environment.getExternalStorageDirectory();
                File newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
                FileOutputStream fostream = null;
                if (isLogFileFull(newFile)) {
                    archiveLogFile(newFile);
                    newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
                }
                try {
                    fostream = new FileOutputStream(newFile, true);
                    Time logTime = new Time();
                    long currTimeinMs = Calendar.getInstance().getTimeInMillis();
                    logTime.set(currTimeinMs);

                    StringBuilder stringBuilder = new StringBuilder();
                    for(ScanCriteria criteria : appRepList) {
                        // The builder is reused, so it is cleared each time and every write holds
                        // exactly one entry's line.
                        stringBuilder.delete(0, stringBuilder.length());
                        stringBuilder.append("Cloud " + logTime.format2445() + " ");
                        if (criteria.appInfo != null) {
                            stringBuilder.append(criteria.appInfo.name + " " + criteria.appInfo.rating + " ");
                        }
                        if (criteria.hashRule != null) {
                            stringBuilder.append("Privacy:" + criteria.hashRule.rating + " ");
                        }
                        if (criteria.certRule != null) {
                            stringBuilder.append("Trust:" + criteria.certRule.rating + " ");
                            if (criteria.certRule.malwareInfo != null) {
                                stringBuilder.append(criteria.certRule.malwareInfo.name
                                            + "!" + criteria.certRule.malwareInfo.variant + " malType:" + criteria.certRule.malwareInfo.type);
                            }
                        }
                        stringBuilder.append("\r\n");
                        if (LogFacade.isLoggable("VsmSeparateDetectionLog", 3)) {
                            LogFacade.debug("VsmSeparateDetectionLog", stringBuilder.toString());
                        }
                        fostream.write(stringBuilder.toString().getBytes());
                    }

                } catch (IOException e) {
                    LogFacade.verbose("VsmSeparateDetectionLog", "appendRepLog", e);
                } finally {
                    if (fostream != null) {
                        try {
                            fostream.close();
                        } catch (IOException e) {
                            LogFacade.verbose("VsmSeparateDetectionLog", "appendRepLog", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each threat gets its own timestamp and one line: time, infected object id, name!variant,
     * type name and a source label matched on the threat's source weight. A null or empty array
     * writes nothing.
     */
    public void logThreats(final Threat[] threats) {
        if (enabled && (threats != null) && (threats.length != 0) && isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            File newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
            FileOutputStream fostream = null;
            if (isLogFileFull(newFile)) {
                archiveLogFile(newFile);
                newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
            }
            try {
                fostream = new FileOutputStream(newFile, true);
                Time logTime = new Time();

                StringBuilder stringBuilder = new StringBuilder();
                for(Threat threat : threats) {
                    stringBuilder.delete(0, stringBuilder.length());
                    // The recorded-time metadata is parsed as epoch milliseconds; when it is
                    // absent, the current time is used instead.
                    String recordedTime = threat.getMeta("ThreatMeta.RecordedTime");
                    long endTimeInMillis = 0;
                    if (recordedTime == null) {
                        endTimeInMillis = Calendar.getInstance().getTimeInMillis();
                    } else {
                        endTimeInMillis = Long.parseLong(recordedTime);
                    }
                    logTime.set(endTimeInMillis);

                    long dif = endTimeInMillis % 1000;
                    stringBuilder.append(logTime.format2445() + "M" + String.valueOf(dif) + " ");
                    stringBuilder.append(threat.getInfectedObjId() + " " + threat.getName() + "!" + threat.getVariant() + " " + threat.getType().getName() + " ");
                    String srcStr = null;
                    if (datSourceId == threat.getSourceWeight()) {
                        srcStr = "DAT";
                    } else if (cloudSourceId == threat.getSourceWeight()) {
                        srcStr = "Cloud";
                    }
                    // A weight matching neither source leaves srcStr null, which string
                    // concatenation writes as "null".
                    stringBuilder.append(srcStr + "\r\n");

                    if (LogFacade.isLoggable("VsmSeparateDetectionLog", 3)) {
                        LogFacade.debug("VsmSeparateDetectionLog", stringBuilder.toString());
                    }

                    fostream.write(stringBuilder.toString().getBytes());
                }

            } catch (IOException e1) {
                LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e1);
            } finally {
                if (fostream != null) {
                    try {
                        fostream.close();
                    } catch (IOException e) {
                        LogFacade.verbose("VsmSeparateDetectionLog", "appendLog", e);
                    }
                }
            }
        }
    }

    /**
     * Clearing enabled first means any task the worker still runs before it exits writes nothing;
     * observers are removed before the worker is stopped, so no new task is posted to it
     * meanwhile.
     */
    public void stop() {
        enabled = false;

        deviceScanMgr.removeObserver(deviceScanObserver);
        realtimeScanMgr.removeObserver(realtimeScanObserver);
        cloudScanMgr.removeObserver(reputationObserver);

        stopLogThread();
    }

    /**
     * Deletes the current log and archives 1 through maxArchiveCount; it ignores enabled and runs
     * on the caller's thread, not the worker.
     */
    public void clearLogFiles() {
        if (isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            File newFile = new File(path.toString() + "/SeparateDetectionLog.txt");
            if (newFile.exists()) {
                newFile.delete();
            }

            for (int i = 1; i <= maxArchiveCount; i++) {
                File logFile = new File(path.toString() + "/" + i + "-SeparateDetectionLog.txt");

                if (logFile.exists()) {
                    logFile.delete();
                }
            }
        }
    }

}
