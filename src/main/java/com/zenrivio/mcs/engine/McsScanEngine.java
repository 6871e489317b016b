package com.zenrivio.mcs.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.zenrivio.dsf.deltaappscan.DeltaAppRecord;
import com.zenrivio.dsf.deltaappscan.DeltaAppScanCache;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.ThreatScanObj;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.android.MCSEngine;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * This engine buffers the incoming scan requests and commands and hands them over to its scan threads.
 * Scan objects with a positive urgency go into a priority queue, the others into a pending queue.
 * Commands submitted through the {@link Command2} interface are processed after the urgent scan objects
 * and before the pending ones. Return from engine is asynchronous. Results and progress are delivered to
 * the {@link ScanListener} attached to each scan object and to the shared listener list.
 */
public final class McsScanEngine {
    /**
     * Listener interface to be implemented by consumer to receive scan result and progress
     */
    public interface ScanListener {
        /**
         * Called by the engine when scan result is ready.
         *
         * @param scanObj  The scan object
         * @param result  The result object
         */
        public void onScanResult(ScanObj scanObj, ScanResult result);

        /**
         * Called by the engine when a scan progress notification is received.
         *
         * @param scanObj  The scan object
         * @param target Name of the target being scanned
         * @param count Unit count of progress being made
         */
        public void onScanProgress(ScanObj scanObj, String target, long count);

    }

    /**
     * System resource policy the engine should apply.
     */
    public enum SysResPolicy {
        /**
         * Thread counts are derived from the core count plus one. With 4 cores, MIN gives 1,
         * CONSERV 1, COOP 2 and MAX 4.
         */
        MIN, // One since we always have one
        CONSERV, // Use about 1/4 of the CPU cores
        COOP, // Use about 1/2 of the CPU cores
        MAX; // Use all CPU cores
    }

    /**
     * Command interface to be implemented by command producers. Commands are executed on a scan thread.
     */
    public interface Command2 {
        /**
         * Called by scan thread when this command is picked up for execution. Any errors should be reported
         * through {@link #onComplete(boolean)}
         */
        void onBegin();

        /**
         * Called by scan thread when its mcs engine is ready. Any errors should be reported through {@link #onComplete(boolean)}
         *
         * @param engine The engine to be used for processing this command
         * @throws EngineException When some engine error occurs
         */
        void onEngineReady(MCSEngine engine) throws EngineException;

        /**
         * Call by scan thread when this command is completed. If any errors, were encountered during the
         * processing of this command they should be reported here.
         *
         * @param success True when processing was completed, else false
         */
        void onComplete(boolean success);

        /**
         * When true the engine refreshes its cached MCS version and clears the delta scan records
         * after this command.
         * @return boolean. When true engine will refresh versions else not.
         */
        boolean shouldRefreshVersion();

        /**
         * Returns the value that represents the description of this command.
         *
         * @return String
         */
        String getDescription();
    }

    private class ScanThread extends Thread {
        private final ScanCallback callback = new ScanCallback();
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final AtomicBoolean interruptible = new AtomicBoolean(true);
        private final AtomicBoolean preempted = new AtomicBoolean(false);

        private MCSEngine engine = null;
        private ScanObj currentScan = null;
        private final List<Infection> infectionList = new LinkedList<Infection>();
        private final int threadIndex;
        private MCSVersion version = null;

        private int scannedCount = 0;
        private long scanTimeMs = 0;
        /**
         * notifyTimeMs counts result notifications, and finishTimeMs counts progress notifications
         * from reportScanning.
         */
        private long notifyTimeMs = 0;
        private long finishTimeMs = 0;

        public ScanThread(int index) {
            super("MCS Scan Thread " + index);
            this.threadIndex = index;
        }

        private MCSEngine createEngine(Context context, ConfigAtom[] atoms) throws EngineException {
            MCSEngine engine;
            try {
                // A DummyMCSEngine is loaded by reflection when that class is present. Any
                // failure, including a missing class, falls back to the real MCSEngine.
                Class<?> clazz = Class.forName("com.zenrivio.engine.android.DummyMCSEngine");
                Constructor<?> constructor = clazz.getConstructor(Context.class, ConfigAtom[].class);
                engine = (MCSEngine) constructor.newInstance(McsScanEngine.appContext.getApplicationContext(), atoms);
                LogFacade.debug(LOG_TAG, "Dummy MCS scan...");
            } catch (Exception e) {
                engine = new MCSEngine(McsScanEngine.appContext.getApplicationContext(), McsScanEngine.configAtoms);
            }
            return engine;
        }

        /**
         * Installs the initial SDB when the engine reports SDB version 0.
         */
        private void initDatabase() {
            // This holds the outer engine's lock, so only one thread at a time can check and
            // install the initial SDB.
            synchronized (McsScanEngine.this) {
                final String filesDir = McsScanEngine.appContext.getApplicationInfo().dataDir + "/";
                final String initDru = filesDir + "initDru.tmp";
                try {
                    version = engine.getVersion();
                    if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                        LogFacade.info(getName(), "Loader ver" + version.getLdrVer() + ", MCS ver:" + version.getMCSVer()
                                + ", Eng ver:" + version.getMCSVer() + ", SDB version: " + version.getSDBVer());
                    }

                    // SDB version "0" means no signature database is installed yet. The bundled
                    // asset is then applied as an update.
                    if (version.getSDBVer().equals("0")) {
                        LogFacade.info(getName(), "Install initial sdb.");

                        // copy the initial dru asset into the data dir.
                        FileUtils.copyAsset(McsScanEngine.appContext, filesDir, "initDru.tmp", "vsm_init_dru.dat");

                        // apply the initial dru as an update.
                        ConfigAtom ca[] = {new ConfigAtom(9, initDru)};
                        engine.scanUpdate(ca, null);
                    }
                } catch (Exception e) {
                    LogFacade.info(getName(), "Error initializing SDB", e);
                } finally {
                    // The temporary file is removed whether or not the install succeeded.
                    FileUtils.deleteIfExists(initDru);
                }
            }
        }

        /**
         * This only sets a flag. The loop sees it at the top of its next iteration, after the
         * current item or command.
         */
        public void requestStop() {
            if (running.get()) {
                LogFacade.info(getName(), "I will go away soon!");
            }
            running.set(false);
        }

        public void resumeScanning() {
            if (!running.get()) {
                LogFacade.info(getName(), "But instead I stayed!");
            }
            running.set(true);
        }

        public void logStats() {
            if (LogFacade.isLoggable(LOG_TAG, Log.WARN)) {
                LogFacade.warn(getName(), "Items scanned: " + Integer.toString(scannedCount));

                float scanTime = scanTimeMs;
                float notificationTime = notifyTimeMs;
                float finishTime = finishTimeMs;

                // finishTimeMs is accumulated around progress notifications, which happen inside
                // the scan time. Subtracting it isolates engine time. Example: 12000 ms of scan
                // time with 2000 ms of progress gives "10.00s".
                LogFacade.warn(getName(), "Time spent in scan: " + String.format("%.2f",
                      (scanTime - finishTime) / 1000.0f) + "s");
                LogFacade.warn(getName(), "Time spent in finish notification: " + String.format("%.2f",
                      notificationTime / 1000.0f) + "s");
                LogFacade.warn(getName(), "Time spent in scanning notification: " + String.format("%.2f",
                      finishTime / 1000.0f) + "s");
            }
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void finalize() {
            logStats();
            LogFacade.warn(getName(), "garbage collected");
        }

        private void executeCommand(Command2 command){
            if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                LogFacade.info(getName(), "command : " + command.getDescription());
            }

            boolean success = false;
            // onComplete is always called exactly once. success is false if onBegin or
            // onEngineReady threw. The version refresh still runs after a failure, and its errors
            // do not change success.
            try {
                command.onBegin();
                command.onEngineReady(engine);
                success = true;
            } catch (Exception e) {
              /* Error will be notified to caller through onComplete below */
            }

            try {
                if (command.shouldRefreshVersion()) {
                    McsScanEngine.this.mcsVersion = engine.getVersion();
                    clearDeltaRecords();
                }
            } catch (Exception e) {
              /* Error will be notified to caller through onComplete below */
            }

            command.onComplete(success);
        }

        private ScanResult scanFile(String filePath, ConfigAtom[] atoms) {
            ScanResult scanResult = null;
            if (filePath == null) {
                LogFacade.error(getName(), "Invalid scan file");
            } else {
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    ScanOptions scanOptions = new ScanOptions(1);
                    ScanResult result = engine.scanFile(filePath,
                            atoms, callback, scanOptions);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException e) {
                    // On an engine error, the detections already reported through the callback are
                    // used, and profiles stay null. Other exceptions leave infections null, and
                    // the result becomes null.
                    infections = (Infection[]) infectionList
                            .toArray(new Infection[infectionList.size()]);
                } catch (Exception e2) {
                    if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                        LogFacade.warn(getName(), "Got exception while scanning file "
                                + filePath, e2);
                    }
                }
                scanResult = filterInfections(infections, profiles);
            }
            return scanResult;
        }

        private ScanResult scanData(byte[] data, ConfigAtom[] atoms) {
            ScanResult scanResult = null;
            if (data == null) {
                LogFacade.error(getName(), "Invalid scan data");
            } else {
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    ScanOptions scanOptions = new ScanOptions(1);
                    ScanResult result = engine.scanData(data,
                            atoms, callback, scanOptions);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException e) {
                    infections = (Infection[]) infectionList
                            .toArray(new Infection[infectionList.size()]);
                } catch (Exception e2) {
                    LogFacade.warn(getName(), "Got exception while scanning data ", e2);
                }
                scanResult = filterInfections(infections, profiles);
            }
            return scanResult;
        }

        private ScanResult scanPackage(String packageName, ConfigAtom[] atoms) {
            ScanResult scanResult = null;
            if (packageName == null) {
                LogFacade.error(getName(), "Invalid scan package");
            } else {
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    ScanOptions scanOptions = new ScanOptions(1);
                    ScanResult result = engine.scanPackage(packageName,
                            atoms, callback, scanOptions);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException e) {
                    infections = (Infection[]) infectionList
                            .toArray(new Infection[infectionList.size()]);
                } catch (Exception e2) {
                    if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                        LogFacade.warn(getName(), "Got exception while scanning package "
                                + packageName, e2);
                    }
                }
                scanResult = filterInfections(infections, profiles);
            }
            return scanResult;
        }

        /**
         * This returns null when there are no infections. Type 9 infections are dropped. If every
         * infection was dropped, a ScanResult with null infections is still returned so the
         * profiles survive. Example: 3 infections with one of type 9 leave 2.
         */
        private final ScanResult filterInfections(Infection[] infections, Profile[] profiles) {
            if (infections == null || infections.length == 0) {
                return null;
            }

            List<Infection> list = new ArrayList<Infection>(infections.length);
            for (Infection infection : infections) {
                if (infection.getType() != 9) {
                    list.add(infection);
                } else if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "Trimed Infection{ path = " + infection.getPath()
                            + ", name = " + infection.getName() + ", variant = " + infection.getVariant()
                            + ", type = " + infection.getType() + ", purpos = " + infection.getPurpose() + " }");
                }
            }

            if (list.size() != infections.length) {
                if (list.isEmpty()) {
                    infections = null;
                } else {
                    infections = (Infection[]) list.toArray(new Infection[list.size()]);
                }
            }

            return new ScanResult(infections, profiles);
        }

        private DeltaAppRecord buildDeltaRecord(ThreatScanObj threat) {
            String path = threat.getPath();
            DeltaAppRecord delta = null;
            if (path != null) {
                File file = new File(path);
                // The record is keyed on the same mcs.xlm.sdb string as getFullVersion. An engine
                // or database change therefore makes old records not match. A null path gives a
                // null record.
                String version = new StringBuilder(this.version.getMCSVer()).append(".").append(this.version.getXLMVer()).append(".").append(
                        this.version.getSDBVer()).toString();
                delta = new DeltaAppRecord(threat.getAppId(), file.length(), file.lastModified(), version);
            }
            return delta;
        }

        private void processScan(ScanObj currentScan) {
            ScanResult result = null;
            LogFacade.info(getName(), "Scanning " + currentScan.getDisplayName());
            if (currentScan.isValid()) {
                long start = System.currentTimeMillis();
                ConfigAtom[] atoms = (ConfigAtom[]) currentScan.getProperty("McsScanEngine.ConfigAtoms");
                if (currentScan.getDataType() == ScanObj.DataType.DATA) {
                    result = scanData(currentScan.getData(), atoms);
                } else if (currentScan.getDataType() == ScanObj.DataType.URI) {
                    if (currentScan instanceof ThreatScanObj) {
                        DeltaAppScanCache cache = DeltaAppScanCache.getInstance(McsScanEngine.this.appContext);
                        DeltaAppRecord delta = buildDeltaRecord((ThreatScanObj) currentScan);
                        // For a cached app, the stored infections become the result, and progress
                        // is reported once with the stored sub-item count instead of per file.
                        if (cache.isAlreadyScanned(delta)) {
                            currentScan.setProperty("DeltaAppScan.IsDeltaScan", Boolean.valueOf(true));
                            result = new ScanResult(delta.infections, null);
                            notifyProgress(currentScan, currentScan.getPath(), delta.subItemCount);
                            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                                LogFacade.debug(LOG_TAG, "app already scanned. pkg:" + delta.packageName + "  subitems:" + delta.subItemCount);
                            }
                        } else {
                            // The count is reset so that subItemCount covers only this package.
                            callback.resetCount();
                            result = scanPackage(currentScan.getPackageName(), atoms);
                            if (delta != null) {
                                delta.infections = result == null ? null : result.getInfections();
                                delta.subItemCount = callback.getCount();
                                // The delta record is cached only if the object is still valid and
                                // the scan was not cut short. Either it ran as an urgent,
                                // non-interruptible item, or it was not preempted. A partial
                                // sub-item count must not be stored as a complete scan.
                                if (currentScan.isValid() && (!interruptible.get() || !preempted.get())) {
                                    cache.enqueue(delta);
                                    if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        LogFacade.debug(LOG_TAG, "queue scanned. pkg:" + delta.packageName
                                                + "  subitems:" + delta.subItemCount);
                                    }
                                }
                            }

                        }
                    } else {
                        result = scanFile(currentScan.getPath(), atoms);
                    }
                } else if (LogFacade.isLoggable(LOG_TAG, Log.ERROR)) {
                    LogFacade.error(getName(), currentScan.getDisplayName() + " : Object Type not supported.");
                }
                scanTimeMs += System.currentTimeMillis() - start;
                scannedCount++;
            } else if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                LogFacade.info(getName(), currentScan.getDisplayName() + " expired and ignored");
            }
            // A preempted object has already been put back into pendingQueue by reportScanning.
            // Its partial result is dropped here, and the listeners only hear about it after the
            // rescan.
            if (!McsScanEngine.this.pendingQueue.contains(currentScan)) {
                final long startCB = System.currentTimeMillis();
                McsScanEngine.this.notifyResult(currentScan, result);
                notifyTimeMs += (System.currentTimeMillis() - startCB);
            }
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void run() {
            // Threads with an index above workerLimit are overload threads started by
            // updateThreadCount. Each one waits 100 ms. If a primary thread has cleared hasPending
            // in that time, the overload thread removes itself from threads and exits without
            // creating an engine.
            if (threadIndex > McsScanEngine.this.workerLimit
                    && McsScanEngine.this.overloadEnabled) {
                // Make sure the primary threads get first crack.
                // Don't cancel creation immediately. Untill some other thread has
                // removed the work we'll not proceed.
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                }

                if (McsScanEngine.this.hasPending.get()) {
                    // Keep the thread around
                } else {
                    synchronized (threads) {
                        McsScanEngine.this.threads.remove(threadIndex);
                    }
                    LogFacade.warn(getName(), "Overload thread canceled, item already picked up.");
                    return;
                }
            }

            LogFacade.info(getName(), "Thread started");
            try {
                // If the engine cannot be created, running is cleared and the loop never runs, but
                // the exit path below still executes.
                engine = createEngine(McsScanEngine.appContext, McsScanEngine.configAtoms);
                LeakTracer.track(engine, LOG_TAG);
                initDatabase();
            } catch (EngineException e) {
                // We cannot proceed.
                running.set(false);
                LogFacade.warn(getName(), "Error creating MCS engine", e);
            }

            while (running.get()) {
                boolean needsRestart = false;
                try {
                    // Every thread compares its own engine version with the shared mcsVersion, in
                    // the form mcs.xlm.sdb. A command that refreshed the shared version makes each
                    // thread recreate its engine before the next item.
                    if (McsScanEngine.this.mcsVersion != null) {
                        this.version = engine.getVersion();
                        String currentVersion = new StringBuilder(this.version.getMCSVer()).append(".").append(
                                this.version.getXLMVer()).append(".").append(this.version.getSDBVer()).toString();
                        needsRestart = !McsScanEngine.this.getFullVersion().equals(currentVersion);
                    }
                } catch (Exception e) {
                    // There is no point processing a scan request now.
                    running.set(false);
                    break;
                }
                if (needsRestart) {
                    LogFacade.info(getName(), "Recreating MCS Engine");
                    try {
                        engine.close();
                        engine = createEngine(McsScanEngine.appContext, McsScanEngine.configAtoms);
                        LeakTracer.track(engine, LOG_TAG);
                    } catch (Exception e) {
                        // More serious if we got an exception when initializing the engine. Let's go
                        // away.
                        running.set(false);
                        break;
                    }
                }
                // Clearing hasPending before polling tells overload threads that the new work was
                // picked up. It also stops reportScanning from yielding a pending scan for that
                // work.
                McsScanEngine.this.hasPending.set(false);
                infectionList.clear();
                currentScan = scanQueue.poll();

                if (currentScan != null) {
                    // Urgent items are marked non-interruptible so reportScanning never preempts
                    // them.
                    interruptible.set(false);
                    if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                        LogFacade.info(getName(), currentScan.getDisplayName() + " : urgency="
                                + Integer.toString(currentScan.getUrgency()));
                    }
                    processScan(currentScan);
                    interruptible.set(true);
                } else {
                    Command2 command = commandQueue.poll();
                    if (command != null) {
                        executeCommand(command);
                    } else {
                        // Process UI events first then processed any overload threads
                        if (threadIndex <= McsScanEngine.this.workerLimit) {
                            // Only primary threads take pending items, so an overload thread
                            // serves urgent items and commands only. The continue skips the idle
                            // handling below.
                            currentScan = pendingQueue.poll();
                            if (currentScan != null) {
                                preempted.set(false);
                                processScan(currentScan);
                                continue;
                            }
                        }

                        final DeltaAppScanCache cache = DeltaAppScanCache.getInstance(McsScanEngine.this.appContext);
                        if (!cache.isQueueEmpty()) {
                            // Only one cached delta record is saved per idle iteration, so the
                            // queues are checked again between saves.
                            cache.saveNext();
                            LogFacade.debug(LOG_TAG, "saved a scanned app");
                        } else {
                            // This may call requestStop on this thread when the queues are empty.
                            updateThreadCount(); // clean up ourselves in case not throttled otherwise
                            // Instead of ending idle threads right away, let them wait for a while.
                            if (threadIndex <= McsScanEngine.this.workerLimit) {
                                // The thread sleeps in 50 ms steps, at most overloadWaitMs / 50
                                // steps (5000 / 50 = 100, about 5 s). It leaves after the first
                                // step in which running is set.
                                int count = McsScanEngine.this.overloadWaitMs / 50;
                                for (int i = 0; i < count; ++i) {
                                    try {
                                        sleep(50);
                                    } catch (InterruptedException e) {
                                    }
                                    if (running.get()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Each thread removes itself from threads on exit. A missing entry means the slot
            // bookkeeping is out of step, and this throws.
            synchronized (threads) {
                if (McsScanEngine.this.threads.get(threadIndex) == null) {
                    throw new IllegalStateException("Too many overload threads created!");
                }
                McsScanEngine.this.threads.remove(threadIndex);
            }

            try {
                engine.close();
            } catch (Exception e) {
            }

            // Delta records still queued are flushed before the thread ends, so scanned apps are
            // not lost.
            final DeltaAppScanCache cache = DeltaAppScanCache.getInstance(McsScanEngine.this.appContext);
            while (!cache.isQueueEmpty()) {
                cache.saveNext();
                LogFacade.debug(LOG_TAG, "saved a scanned app (redressement)");
            }

            LogFacade.info(getName(), "Thread terminated");
        }

        /*
         * Scan callback used by the engine.
         */
        private class ScanCallback implements MCSEngineBase.ScanCB {

            private long scanCount = 0;

            public void resetCount() {
                scanCount = 0;
            }

            public long getCount() {
                return scanCount;
            }

            @Override
            public void reportCleanData(byte[] data) {
            }

            @Override
            public int reportDetected(Infection infection) {
                // Every detection is recorded before deciding whether to abort. This keeps the
                // list complete for the EngineException fallback.
                infectionList.add(infection);

                final int swi = infection.getPurpose();
                final boolean isTrimmedType = (infection.getType() == 9);

                // Abort unless the infection is tagged, is of the trimmed type or the scan object
                // asks to continue on detection.
                if (((swi & 1) == 0) && (!isTrimmedType) &&
                        !currentScan.shouldContinueOnDetection()) {
                    return -1;
                }

                return 0;
            }

            @Override
            public int reportSWI(MCSEngineBase.SwiCtx ctx, int swi) {
                return 0;
            }

            @Override
            public int reportScanning(String path) {
                final long startCB = System.currentTimeMillis();
                notifyProgress(currentScan, path, 1);
                long endCB = System.currentTimeMillis();
                finishTimeMs += (endCB - startCB);
                ++scanCount;

                // An expired object aborts the engine scan as soon as possible.
                if (!currentScan.isValid()) {
                    // return -1 to indicate we want to abort as soon as possible.
                    if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                        LogFacade.info(getName(), currentScan.getDisplayName() + " expired and canceled");
                    }
                    return -1;
                }

                if (McsScanEngine.this.overloadEnabled && interruptible.get()
                        && McsScanEngine.this.hasPending.get()) {
                    // Give the resources to another scan object. The current object instance will
                    // be returned back to the queue but will be ignored by the result notification.
                    // We check the interruptible flag to ensure we arent canceling ongoing processing.
                    McsScanEngine.this.hasPending.set(false);
                    McsScanEngine.this.pendingQueue.add(currentScan);

                    if (LogFacade.isLoggable(LOG_TAG, Log.WARN)) {
                        LogFacade.warn(getName(), currentScan.getDisplayName() + " rebuilt");
                    }

                    return -1;
                } else if ( interruptible.get() && preempted.get() ) {
                    return -1;
                }
                // continue scanning all other sub items.
                return 0;
            }
        }
    }

    private static final String LOG_TAG = "McsScanEngine";

    // The init must be performed by caller. See initialize(Context) for more.
    private static McsScanEngine instance = null;
    private static ConfigAtom[] configAtoms = null;
    private static Context appContext = null;
    private final ConcurrentLinkedQueue<Command2> commandQueue = new ConcurrentLinkedQueue<Command2>();
    /**
     * The comparator subtracts lhs from rhs, so higher urgency comes out first. Example: urgencies
     * 5 and 2 give compare(5, 2) = -3, so 5 is polled first.
     */
    private final PriorityBlockingQueue<ScanObj> scanQueue = new PriorityBlockingQueue<ScanObj>(20,
            new Comparator() {
                // Highest urgency will be next in the sorted order
                public int compareUrgency(ScanObj lhs, ScanObj rhs) {
                    return (rhs.getUrgency() - lhs.getUrgency());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareUrgency((ScanObj) lhs, (ScanObj) rhs);
                }

            }
    );

    private final ConcurrentLinkedQueue<ScanObj> pendingQueue = new ConcurrentLinkedQueue<ScanObj>();
    private final SnapshotList<ScanListener> listeners = new SnapshotList<ScanListener>();
    private int workerLimit = 1;
    private int basePriority = Thread.NORM_PRIORITY;
    private SysResPolicy sysResPolicy = SysResPolicy.COOP;
    private int queueThreshold = 20;
    private int overloadWaitMs = 5000;
    private boolean overloadEnabled = true;
    private final AtomicBoolean hasPending = new AtomicBoolean(false);
    private MCSVersion mcsVersion = null;
    /**
     * Thread indices run from 1 to cpuCount, and cpuCount is one more than the core count. MAX
     * gives workerLimit = cpuCount - 1, which leaves the last slot for the overload thread.
     * Example: 4 cores give cpuCount 5, so CONSERV allows 1 worker, COOP 2 and MAX 4.
     */
    private final int cpuCount = getCpuCount() + 1;
    private final SparseArray<ScanThread> threads = new SparseArray<ScanThread>(cpuCount);

    /**
     * Private constructor; applies the default policy and reads the MCS version.
     */
    private McsScanEngine() {
        setSysResPolicy(SysResPolicy.COOP);
        refreshVersion();
    }

    private synchronized void adjustThreads(int desired) {
        // Requests outside 0..cpuCount are ignored. Slots 1..desired are resumed or started.
        // Threads above desired are only asked to stop, and each one finishes its current
        // iteration first.
        if (desired < 0 || desired > cpuCount) {
            return;
        }
        synchronized (threads) {
            // Adjust thread priorities based on desired count.
            for (int threadNumber = 1; threadNumber <= cpuCount; ++threadNumber) {
                ScanThread activeThread = threads.get(threadNumber);
                if (threadNumber <= desired) {
                    if (activeThread != null) {
                        // If running already make sure it isn't stopped
                        activeThread.resumeScanning();
                    } else {
                        activeThread = new ScanThread(threadNumber);
                        activeThread.start();
                        threads.put(threadNumber, activeThread);
                    }
                    int newPriority = basePriority;
                    // Thread.NORM_PRIORITY + 2 is 7, compared with the default of 5, whenever
                    // urgent scan objects are queued.
                    if (scanQueue.size() > 0) {
                        // Set priority of this thread higher than the
                        // default priority. This is essential to
                        // allow
                        // manual scans started from the UI to be responsive.
                        newPriority = Thread.NORM_PRIORITY + 2;
                    }

                    if (newPriority != activeThread.getPriority()) {
                        activeThread.setPriority(newPriority);
                        if (LogFacade.isLoggable(LOG_TAG, Log.INFO)) {
                            LogFacade.info(LOG_TAG, "Changed thread priority for [" + activeThread.getName()
                                  + "] to " + newPriority);
                        }
                    }
                } else {
                    if (activeThread != null) {
                        // Retire threads beyond the desired count.
                        activeThread.requestStop();
                    }
                }
            }
        }
    }

    /**
     * Sets the application context and default atoms for the engine unless the context is already set.
     * Must be called before other engine APIs.
     */
    public static void initialize(Context context) {
        // Once a context is set, later calls do nothing, even with a different context.
        if (appContext != null) {
            return;
        }
        McsScanEngine.setEnvironment(context, EngineEnvironment.buildConfigAtoms(context));
    }

    /**
     * Called to set the Context and ConfigAtom[] to be used to power the engine.
     *
     * @param ctx The Context to be used
     * @param atoms The ConfigAtom[] to be used
     */
    public static void setEnvironment(Context ctx, ConfigAtom[] atoms) {
        FileUtils.makeDirs(EngineEnvironment.getHomeDir(ctx));

        // A null context or null atoms leaves the current environment unchanged.
        if (ctx != null && atoms != null) {
            synchronized (McsScanEngine.class) {
                appContext = ctx.getApplicationContext();
                configAtoms = atoms;
            }
        }
    }

    private void notifyResult(ScanObj obj, ScanResult result) {
        // Notify per-obj listener first so that caller can be notified.
        ScanListener callback = (ScanListener) obj.getProperty("McsScanEngine.ScanCB");
        if (callback != null) {
            callback.onScanResult(obj, result);
        }
        // and any other listeners who may be interested in all results.
        for (ScanListener listener : listeners.getSnapshot()) {
            listener.onScanResult(obj, result);
        }
    }

    private void notifyProgress(ScanObj obj, String path, long count) {
        // Notify per-obj listener first so that caller can be notified.
        ScanListener callback = (ScanListener) obj.getProperty("McsScanEngine.ScanCB");
        if (callback != null) {
            callback.onScanProgress(obj, path, count);
        }
        // and any other listeners who may be interested in all results.
        for (ScanListener listener : listeners.getSnapshot()) {
            listener.onScanProgress(obj, path, count);
        }
    }

    /**
     * Called to get a handle to the engine
     * @return  An handle to the engine.
     */
    public static synchronized McsScanEngine getInstance() {
        if (instance == null) {
            // getInstance throws until initialize or setEnvironment has supplied both the context
            // and the atoms.
            if (configAtoms == null || appContext == null) {
                throw new IllegalStateException("Call initEnv first");
            }
            instance = new McsScanEngine();
        }

        return instance;
    }

    private static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by a number
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Gets the CPU count via runtime on newer platforms and through sysfs on older ones
     * @return Number of CPUs
     */
    public static int getCpuCount() {
        // From API 17 on, the runtime's processor count is used. Older versions count the cpuN
        // entries in sysfs. Any failure, including a missing directory where listFiles returns
        // null, gives 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Runtime rt = Runtime.getRuntime();
            return rt.availableProcessors();
        } else {
            try {
                //Get directory containing CPU info
                File dir = new File("/sys/devices/system/cpu/");
                //Filter to only list the devices we care about
                File[] files = dir.listFiles(new CpuFilter());

                return files.length;
            } catch (Exception e) {
                //Default to return 1 core
                return 1;
            }
        }
    }

    /**
     * The thread count is derived from the queue sizes. Example with queueThreshold 20 and
     * workerLimit 2: 25 queued items give 2 threads, 3 items give 1, and 0 items give 0, which
     * stops every thread. While work is queued, the count is never lowered below the active count,
     * but it is capped at workerLimit.
     */
    private synchronized void updateThreadCount() {
        int projectedConsumerCount = (pendingQueue.size() + scanQueue.size() + commandQueue.size());
        final int activeCount = countActiveThreads();
        int desiredCount = 0;

        if (projectedConsumerCount > queueThreshold) {
            desiredCount = this.workerLimit;
        } else if (projectedConsumerCount > 0) {
            desiredCount = 1;
        }

        if (desiredCount > 0 && desiredCount < activeCount) {
            desiredCount = activeCount > this.workerLimit ? this.workerLimit : activeCount;
        }

        // Make one overload thread available only when there are high-priority items
        // next to pending ones.
        if ((scanQueue.size() + commandQueue.size()) > 0
                && pendingQueue.size() > 0 && activeCount > 0) {
            desiredCount++;
            LogFacade.info(LOG_TAG, "Overload thread will start.");
        }

        adjustThreads(desiredCount);
    }

    private synchronized int countActiveThreads() {
        int count = 0;
        synchronized (threads) {
            for (int i = 1; i <= cpuCount; ++i) {
                if (threads.get(i) != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    private void refreshVersion() {
        // This blocks the constructor until a scan thread has run the command and onComplete has
        // notified the waiter. The wait is skipped when mcsVersion is already set by the time the
        // command returns.
        final Object waiter = new Object();
        // Internal use only. So API specific synchronization is not required.
        submitCommand(new Command2() {
            @Override
            public void onBegin() {}

            @Override
            public void onEngineReady(MCSEngine engine) {
                mcsVersion = engine.getVersion();
            }

            @Override
            public void onComplete(boolean success) {
                if (!success) {
                    LogFacade.error(LOG_TAG, "Failed to get MCS Version");
                }
                synchronized (waiter) {
                    waiter.notify();
                }
            }

            @Override
            public boolean shouldRefreshVersion() {
                return false;
            }

            @Override
            public String getDescription() {
                return "Refresh MCS Version";
            }
        });
        if (mcsVersion == null) {
            synchronized (waiter) {
                try {
                    waiter.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    public void clearDeltaRecords() {
        DeltaAppScanCache.getInstance(appContext).clearRecords();
        LogFacade.debug(LOG_TAG, "clear scanned app records.");
    }

    /**
     * Called to submit a request for scanning to the engine.
     * @param scanObj  The ScanObj instance to be scanned. The instance must be one of the concete
     *                 implementations of ScanObj
     */
    public synchronized void submit(ScanObj scanObj) {
        // Urgency above 0 goes to the urgent queue and sets hasPending, which can preempt a
        // running pending scan. Zero or negative urgency waits in pendingQueue.
        if (scanObj.getUrgency() > 0) {
            scanQueue.add(scanObj);
            if (overloadEnabled) {
                hasPending.set(true);
            }
        } else {
            pendingQueue.add(scanObj);
        }
        updateThreadCount();
    }

    /**
     * Sets the resource policy the engine should apply to manage internal threads.
     * @param policy The policy to be applied
     */
    public void setSysResPolicy(SysResPolicy policy) {
        sysResPolicy = policy;

        int nrMax = 1;
        switch (sysResPolicy) {
            case MIN: {
                nrMax = 1;
                break;
            }
            case CONSERV: {
                nrMax = (cpuCount / 4);
                break;
            }
            case COOP: {
                nrMax = (cpuCount / 2);
                break;
            }
            case MAX: {
                nrMax = (cpuCount - 1);
                break;
            }
        }
        // Integer division can yield 0, for example CONSERV with cpuCount 3. The limit is
        // therefore clamped to at least one worker.
        workerLimit = (nrMax >= 1 ? nrMax : 1);
    }

    /**
     * Submit a command for execution at own priority. This is the recommended way to implement execution
     * of methods of MCSEngine interface from a consumer. These will be queued up to be processed after
     * urgent scan objects and before pending ones. This is also designed to be async process.
     *
     * @param command
     *            The command instance
     */
    public synchronized void submitCommand(Command2 command) {
        // Commands also set hasPending, so they too can preempt a running pending scan.
        commandQueue.add(command);
        if (overloadEnabled) {
            hasPending.set(true);
        }
        updateThreadCount();
    }

    /**
     * API to get the full version string in the expected format (mcs.x.sdb).
     * @return java.lang.String. Empty when the version is not available.
     */
    public String getFullVersion() {
        // This returns "" if any part is null. The run loop compares against this string.
        if (mcsVersion == null || mcsVersion.getMCSVer() == null
                || mcsVersion.getXLMVer() == null
                || mcsVersion.getSDBVer() == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(mcsVersion.getMCSVer());
        builder.append('.').append(mcsVersion.getXLMVer()).append('.').append(mcsVersion.getSDBVer());
        return builder.toString();
    }

    public String getMcsVersion() {
        return ((mcsVersion == null || mcsVersion.getMCSVer() == null) ? "" : mcsVersion.getMCSVer());
    }

    public String getSdbVersion() {
        if (mcsVersion == null || mcsVersion.getXLMVer() == null
                || mcsVersion.getSDBVer() == null) {
            return "";
        }
        return (new StringBuilder(mcsVersion.getXLMVer()).append('.').append(mcsVersion.getSDBVer()).toString());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void finalize() {
        LogFacade.warn(LOG_TAG, "garbage collected");
    }
}
