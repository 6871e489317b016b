package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.intel.android.logging.Analyzer;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ScanTaskDispatcher is a task queue to receive and execute scan request,
 * and return the scan result. It is created only once in a process. The task
 * queue is peeked by order of priority.
 */
class ScanTaskDispatcher implements Runnable {

    /**
     * Volatile so the unlocked first check in getInstance never sees a half-built dispatcher.
     */
    private static volatile ScanTaskDispatcher instance = null;

    private Context appContext; // global context
    private PriorityQueue<ScanTask> taskQueue;
    private Object listLock; // lock for waiting on new tasks
    private Thread dispatcherThread;
    private boolean running; // thread flag

    private CloudSynchronizer cloudClient;

    private ScanTaskDispatcher(Context context) {
        // The capacity of 10 only sizes the queue at first; it grows as needed. With this
        // comparator, poll returns the task with the lowest priority value.
        taskQueue = new PriorityQueue<ScanTask>(10, new ScanTask.ScanTaskPriorityComparator());
        // Separate monitor used only for wait and notify. taskQueue's own monitor guards the queue
        // contents.
        listLock = new Object();

        running = false;
        // Keeps the application context so this process-wide object never holds on to a
        // shorter-lived context.
        appContext = context.getApplicationContext();
    }

    /**
     * Gets the only one instance of the dispatcher.
     *
     * @param context The Application context.
     * @return The dispatcher instance.
     */
    static ScanTaskDispatcher getInstance(Context context) {
        // The second check, inside the lock, stops two racing threads from each creating an
        // instance. Later calls ignore their context argument.
        if (instance == null) {
            synchronized (ScanTaskDispatcher.class) {
                if (instance == null) {
                    instance = new ScanTaskDispatcher(context);
                }
            }
        }

        return instance;
    }

    /**
     * Add new task and notify the executor.
     *
     * @param scanTask - The task to enqueue.
     */
    private void enqueue(ScanTask scanTask) {
        // The add releases the queue lock before notifying. No wakeup is lost: waitForTask holds
        // listLock from its hasTasks check until wait, so this notify cannot fall in between.
        synchronized (taskQueue) {
            taskQueue.add(scanTask);
        }
        notifyDispatcher();
    }

    /**
     * Start the dispatcher thread.
     */
    private void startThread() {
        // A new Thread is created each time. run() calls this again to replace itself when it
        // exits while running is still true.
        dispatcherThread = new Thread(this, "scan-task-dispatcher-thread");
        dispatcherThread.start();
    }

    /**
     * Test if task queue is not empty.
     *
     * @return true if there are tasks in queue.
     */
    private boolean hasTasks() {
        synchronized (taskQueue) {
            return !taskQueue.isEmpty();
        }
    }

    /**
     * Clear all tasks in the task queue.
     */
    private void clearQueue() {
        synchronized (taskQueue) {
            taskQueue.clear();
        }
    }

    /**
     * Notify dispatcher to run.
     */
    private void notifyDispatcher() {
        synchronized (listLock) {
            listLock.notify();
        }
    }

    /**
     * Block the dispatcher thread until having new data to run.
     */
    private void waitForTask() {
        synchronized (listLock) {
            // The loop covers spurious wakeups. Locks always nest as listLock, then taskQueue;
            // nothing takes them in the reverse order.
            while (!hasTasks()) {
                try {
                    listLock.wait();
                } catch (InterruptedException e) {
                    // Keep the interrupt flag so the dispatcher loop can exit.
                    Thread.currentThread().interrupt();
                    // Returns with the interrupt flag set and possibly an empty queue. The caller
                    // checks the flag before polling.
                    return;
                }
            }
        }
    }

    /**
     * Create a new task with a package name and add it to the task queue.
     *
     * @param packageName The package name.
     * @param scanCallback The task callback.
     * @param priority The task priority.
     * @return The scan task object.
     */

    CloudScanner.ScanTask scan(String packageName, CloudScanner.ScanCallback scanCallback, int priority) {
        ScanTask scanTask = new ScanTask(appContext, packageName, scanCallback, priority);
        enqueue(scanTask);
        // The caller gets the canceller, not the task. Its cancel() is the caller's only handle on
        // the task.
        return scanTask.resultCallback;
    }

    /**
     * Create a new task with packages and add it to the task queue.
     *
     * @param pkgList The package list.
     * @param options The update options.
     * @param scanCallback The task callback.
     * @param priority The task priority.
     * @return The scan task object.
     */
    CloudScanner.ScanTask scan(List<String> pkgList, CloudScanner.ScanOptions2 options, CloudScanner.ScanCallback scanCallback,
            int priority) {
        ScanTask scanTask = new ScanTask(appContext, pkgList, options, scanCallback, priority);
        enqueue(scanTask);
        return scanTask.resultCallback;
    }

    /**
     * Start the dispatcher and the cloud synchronizer.
     */
    synchronized void start() {
        // Set before the thread check, so run()'s finally sees it and restarts a dispatcher thread
        // that dies while started.
        running = true;

        // A repeated start while a thread exists only sets the flag.
        if (dispatcherThread == null) {
            // Start cloud client
            cloudClient = CloudSynchronizer.getInstance(appContext);
            cloudClient.start();

            // Start dispatcher
            startThread();
        }
    }

    /**
     * Shutdown the dispatcher and the cloud synchronizer.
     */
    synchronized void stop() {
        // Cleared first, so the exiting thread's finally block nulls dispatcherThread instead of
        // starting a new thread.
        running = false;
        if (dispatcherThread != null && dispatcherThread.isAlive()) {
            if (cloudClient != null) {
                cloudClient.stopThreads();
                cloudClient = null;
            }

            // Stop dispatcher thread
            dispatcherThread.interrupt();
        }
    }

    /**
     * Task dispatcher thread run.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        LogFacade.debug("ScanTaskDispatcher", "started.");
        try {
            while (!dispatcherThread.isInterrupted()) {
                LogFacade.debug("ScanTaskDispatcher", "waiting...");
                waitForTask();
                // waitForTask returns early on interrupt. Break here so no task is polled after a
                // stop.
                if (dispatcherThread.isInterrupted()) {
                    break;
                }

                ScanTask scanTask;
                // Gets latest task from list according to priority.
                synchronized (taskQueue) {
                    // poll removes the head, which is the lowest priority value. The null check
                    // covers an empty queue.
                    scanTask = taskQueue.poll();
                }

                if (scanTask != null) {
                    long starttime = Analyzer.start("ScanTaskDispatcher.scan()");
                    // Start a process
                    LogFacade.debug("ScanTaskDispatcher", "get new task ...");
                    // Returns once cloud requests are sent. Results arrive later through the
                    // ScanListener callbacks, so the next task may start while this one is still
                    // pending.
                    scanTask.scanPackages();
                    Analyzer.stop("ScanTaskDispatcher.scan()", starttime);
                    LogFacade.debug("ScanTaskDispatcher", "A scan task finished.");
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. The finally block decides whether to restart.
            LogFacade.debug("ScanTaskDispatcher", "Thread exit by exception.");
        } finally {

            // Tasks still queued are dropped here, and their callers get no callback.
            clearQueue();

            // Same monitor as start() and stop(), so running and dispatcherThread are read and
            // written together.
            synchronized (this) {
                if (running) {
                    startThread();
                } else {
                    dispatcherThread = null;
                }
            }
        }
    }

    /**
     * A class of Scan Task to scan a package.
     */
    static class ScanTask implements PackageScanEntry.ScanListener {

        private Context context;

        /**
         * Default used until a public constructor overrides it. Lower values run first.
         */
        private int priority = 1;
        List<String> packageNames;
        /**
         * The single-package constructor keeps these defaults.
         */
        private CloudScanner.ScanOptions2 updateOptions = new CloudScanner.ScanOptions2();

        CloudScanner.ScanTask resultCallback; // callback object for scan task
        CloudScanner.ScanCallback listener; // callback object to notify scan result

        /**
         * The task state: 0 running, 2 finished, 3 cancelled. Results are only
         * reported to the client while the task is running.
         */
        int state;
        List<AppInfo> packagesToUpdate; // tasks to update
        AtomicInteger pendingScanCount; // number of pending cloud scans
        int resultFlags; // result flags of the task

        /**
         * Shared setup for the public constructors. state starts at its int default of 0, which
         * counts as running.
         */
        private ScanTask(Context context, String packageName, CloudScanner.ScanCallback listener) {
            this.resultCallback = new ScanTaskCanceller(this);
            this.packagesToUpdate = new LinkedList<AppInfo>();
            this.pendingScanCount = new AtomicInteger(0);
            this.resultFlags = 0;

            this.context = context.getApplicationContext();
            this.packageNames = new ArrayList<String>(1);
            this.packageNames.add(packageName);
            this.listener = listener;
        }

        /**
         * Constructor with default updateOptions.
         *
         * @param context The Application context
         * @param packageName The package name
         * @param listener The callback listener
         * @param priority The task priority
         */
        public ScanTask(Context context, String packageName, CloudScanner.ScanCallback listener, int priority) {
            this(context, packageName, listener);
            this.priority = priority;
        }

        /**
         * Constructor with a list of packages.
         *
         * @param context The Application context
         * @param pkgList The list of packages
         * @param options The update options
         * @param listener The callback listener
         * @param priority The task priority
         */
        public ScanTask(Context context, List<String> pkgList, CloudScanner.ScanOptions2 options, CloudScanner.ScanCallback listener,
                int priority) {
            this(context, pkgList, listener);
            this.priority = priority;
            this.updateOptions = options;
        }

        private ScanTask(Context context, List<String> pkgList, CloudScanner.ScanCallback listener) {
            this.resultCallback = new ScanTaskCanceller(this);
            this.packagesToUpdate = new LinkedList<AppInfo>();
            this.pendingScanCount = new AtomicInteger(0);
            this.resultFlags = 0;

            this.context = context.getApplicationContext();
            // Copies the names, so later changes to the caller's list do not reach this task.
            this.packageNames = new ArrayList<String>(pkgList.size());
            for (String pkgName : pkgList) {
                this.packageNames.add(pkgName);
            }

            this.listener = listener;
        }

        /**
         * Synchronized because cancel() can come from a client thread while scan callbacks come
         * from other threads.
         */
        private synchronized void setState(int state) {
            this.state = state;
        }

        /**
         * Notify client the current scan progress.
         */
        private void notifyResult(int status, String pkgName, ScanCriteria criteria) {
            // Results that arrive after finish or cancel are dropped.
            if (isRunning() && listener != null) {
                listener.onItemResult(status, pkgName, criteria);
            }
        }

        /**
         * Scan list of packages from the client.
         *
         * @param packageList The packages to scan in the cloud
         */
        private void scanCloud(List<AppInfo> packageList) {
            if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                LogFacade.debug("ScanTaskDispatcher", "scanCloud = " + packageList.size());
            }

            CloudSynchronizer client = CloudSynchronizer.getInstance(context);
            if (!isCancelled()) {
                // Passes this task as the listener, so results come back through onScanComplete
                // and onScanFlagged.
                client.requestScan(packageList, this);
            }
        }

        /**
         * Map resolver result to action flags.
         *
         * @param results The resolver result; the low 16 bits hold the status
         * @return The action flags
         */
        private int mapActionFlags(int results) {
            int actionReport;
            // The low 16 bits select the action. For statuses 1 to 4 the high bits are kept, and
            // for 5, 7 and all others they are dropped. Example: 0x30003 maps to 0x30008.
            switch (results & 0xffff) {
            case 1:
            case 2:
                actionReport = results & (~0xffff) | 2;
                break;
            case 3:
            case 4:
                actionReport = results & (~0xffff) | 8;
                break;
            case 5:
                actionReport = 1;
                break;
            case 7:
                actionReport = 16;
                break;
            default:
                actionReport = 8;
                break;
            }

            return actionReport;
        }

        /**
         * Set cancel flag and broadcast it to client if needed.
         */
        private void cancelScan() {
            LogFacade.debug("ScanTaskDispatcher", "cancelScan");
            cancel();
        }

        private synchronized boolean isCancelled() {
            return (state == 3);
        }

        private synchronized boolean isRunning() {
            return (state == 0);
        }

        // for all list task
        private void scanPackages() {
            LogFacade.debug("ScanTaskDispatcher", "ScanTask started.");

            // Reset at start, since flags and state are both reported back to the client.
            resultFlags = 0;
            setState(0);

            List<ScanCriteria> results = ReputationManager.getInstance(context).getEntries(packageNames, 15);
            SettingsStore settings = SettingsHolder.getInstance(context);
            // Runs only when fewer entries came back than names were asked for. Each name with no
            // entry is reported as status 16 and sets flag 0x10.
            if (results.size() < packageNames.size()) {
                boolean found;
                for (String pkgName : packageNames) {
                    found = false;
                    for (ScanCriteria criteria : results) {
                        if (pkgName.equals((criteria.appInfo.packageName))) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                            LogFacade.debug("ScanTaskDispatcher", "Not exist package " + pkgName);
                        }

                        resultFlags |= 0x10;
                        notifyResult(16, pkgName, null);
                    }
                }
            }

            for (ScanCriteria criteria : results) {
                String packageName = criteria.appInfo.packageName;
                if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                    LogFacade.debug("ScanTaskDispatcher", "ScanTask scan package " + packageName);
                }

                // Check cancel
                if (isCancelled()) {
                    // A cancel between packages stops the loop. The remaining cached results are
                    // not reported.
                    break;
                }

                // Forced updates and matching criteria go to the cloud. Anything else is answered
                // at once from the cached entry with status 0.
                if (updateOptions.enabled || criteria.matches(context, settings)) {
                    if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                        LogFacade.debug("ScanTaskDispatcher", "Need update package " + packageName);
                    }
                    packagesToUpdate.add(criteria.appInfo);
                } else {
                    if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                        LogFacade.debug("ScanTaskDispatcher", "Already updated package " + packageName);
                    }
                    notifyResult(0, packageName, criteria);
                }
            }

            // Check cancel.
            if (isCancelled()) {
                // cancel() has already sent onProgress, so nothing more is reported.
                packagesToUpdate.clear();
            } else {
                if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                    LogFacade.debug("ScanTaskDispatcher", "forceUpdateAll : " + updateOptions.enabled);
                }

                if (packagesToUpdate.size() > 0) {
                    // Set result count.
                    pendingScanCount.set(packagesToUpdate.size());
                    if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                        LogFacade.debug("ScanTaskDispatcher", "Need update package pendingScanCount = " + pendingScanCount.get());
                    }
                    // Send asynchronous request.
                    scanCloud(packagesToUpdate);
                } else {
                    // No tasks need to send request, finish this one.
                    finish();
                }
            }
        }

        private void onPendingScanDone() {
            // Atomic because callbacks may come on several threads. finish() moves the task out of
            // running only once, so extra decrements below zero have no further effect.
            int count = pendingScanCount.decrementAndGet();
            if (LogFacade.isLoggable("ScanTaskDispatcher", Log.DEBUG)) {
                LogFacade.debug("ScanTaskDispatcher", "pendingScanCount = " + count);
            }
            if (count <= 0) { // Last request
                finish();
            }
        }

        /**
         * Complete the task and notify client the result.
         */
        private void finish() {
            // Only a running task finishes. A cancelled task has already had its onProgress from
            // cancel().
            if (isRunning()) {
                setState(2);
                if (listener != null) {
                    listener.onProgress(resultFlags);
                }
            }
        }

        /**
         * Cancel the scan task.
         */
        void cancel() {
            LogFacade.debug("ScanTaskDispatcher", "ScanTask is cancelled ");
            // 0x20 marks a cancel in the flags passed to onProgress.
            resultFlags |= 0x20;
            setState(3);
            if (listener != null) {
                listener.onProgress(resultFlags);
            }
        }

        /**
         * @see PackageScanEntry.ScanListener
         */
        @Override
        public void onScanComplete(ScanCriteria criteria) {
            // After finish or cancel, the result is neither reported nor counted.
            if (isRunning()) {
                try {
                    if (listener != null) {
                        // Listener exceptions are swallowed, and the finally block still
                        // decrements the pending count.
                        listener.onItemResult(0, criteria.appInfo.packageName, criteria);
                    }
                } catch (Exception ignore) {
                    // do nothing
                } finally {
                    onPendingScanDone();
                }
            }
        }

        /**
         * @see PackageScanEntry.ScanListener
         */
        @Override
        public void onScanFlagged(String packageName, int results) {
            // Flags are merged even when the task is no longer running.
            resultFlags |= results;

            if (isRunning()) {
                try {
                    if (listener != null) {
                        ScanCriteria criteria = ReputationManager.getInstance(context).getEntry(packageName, 15);

                        if (criteria != null) {
                            // Fills in missing rules so the listener always receives non-null
                            // hashRule and certRule.
                            if (criteria.hashRule == null) {
                                criteria.hashRule = new PrivacyReputation(packageName);
                            }

                            if (criteria.certRule == null) {
                                criteria.certRule = new TrustReputation(packageName);
                            }

                            listener.onItemResult(mapActionFlags(results), packageName, criteria);
                        } else {
                            // An entry that is gone is reported as status 16, the same as a
                            // package not found at start.
                            listener.onItemResult(16, packageName, null);
                        }
                    }
                } catch (Exception ignore) {
                    // do nothing
                } finally {
                    onPendingScanDone();
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null || !(obj instanceof ScanTask)) {
                return false;
            }

            // Equal only when both share one canceller. Each constructor makes its own, so in
            // practice this is identity.
            return ((ScanTask) obj).resultCallback == resultCallback;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;

            result = prime * result + ((packageNames == null) ? 0 : packageNames.hashCode());
            result = prime * result + priority;
            result = prime * result + state;
            result = prime * result + pendingScanCount.get();

            return result;
        }

        /**
         * A comparator of ScanTask priority. Lower values mean higher priority.
         */
        static class ScanTaskPriorityComparator implements Comparator<ScanTask> {

            @Override
            public int compare(ScanTask t1, ScanTask t2) {
                return comparePriority(t1, t2);
            }

            public int comparePriority(ScanTask t1, ScanTask t2) {
                // Ascending order, so the task with the smaller number is polled first.
                return (t1.priority - t2.priority);
            }
        }
    }

    /**
     * A wrapped class of the scan task's callback.
     */
    private static class ScanTaskCanceller implements CloudScanner.ScanTask {
        ScanTask scanTask;

        public ScanTaskCanceller(ScanTask scanTask) {
            this.scanTask = scanTask;
        }

        @Override
        public void cancel() {
            // Goes through cancelScan, which logs and then calls ScanTask.cancel().
            scanTask.cancelScan();
        }

    }

}
