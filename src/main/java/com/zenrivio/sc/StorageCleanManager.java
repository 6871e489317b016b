/*
 * Coordinates storage scans and file cleaning. Two ScanDispatcher instances each build a
 * ScanSession lazily when getSession is called: the normal one runs four category scanners in mode
 * 1, and the clean-mode one runs CommonScanner plus OptionalScanner when ScanConfig enables it, in
 * mode 2. Each dispatcher hands its ScanTask to the SecurityCenter task manager and receives the
 * task's callbacks. It relays them to its own listeners through the BackgroundExecutor handler,
 * and clears the session on finish so the next getSession builds a fresh one. Cleaning goes
 * through CleanTaskRegistry, which creates and starts a CleanTask wrapper; the wrapper records
 * cleaned entries by category and removes itself from the registry when it finishes.
 */
package com.zenrivio.sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.cleaner.storage.AdditionalScanner;
import com.zenrivio.cleaner.storage.CategoryScanner;
import com.zenrivio.cleaner.storage.CleanModel.FileEntry;
import com.zenrivio.cleaner.storage.CleanModel.FileStore;
import com.zenrivio.cleaner.storage.CommonScanner;
import com.zenrivio.cleaner.storage.ExtendedScanner;
import com.zenrivio.cleaner.storage.OptionalScanner;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.sc.config.ScanConfig;
import com.zenrivio.sc.fileinfo.FileInfoCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageCleanManager {

    /**
     * Every callback is posted to the BackgroundExecutor handler, so it runs after the scan event
     * that caused it, in posting order.
     */
    public interface ScanListener {
        public void onScanStart(ScanTask task);

        public void onScanProgress(ScanTask task, FileStore state);

        public void onScanFinish(ScanTask task);
    }

    /**
     * onCleanFinish receives the result of getCleanedFiles at the time the callback runs, which is
     * null when no entry was recorded.
     */
    public interface CleanListener {
        public void onCleanStart(com.zenrivio.cleaner.storage.CleanTask task);

        public void onCleanProgress(com.zenrivio.cleaner.storage.CleanTask task, FileStore state);

        public void onCleanFinish(com.zenrivio.cleaner.storage.CleanTask task, Map<String, List<FileEntry>> cleanedFiles);
    }

    /**
     * Keeps the live CleanTask wrappers in a list guarded by this registry's monitor; a wrapper
     * removes itself through removeTask in its onFinish.
     */
    private static class CleanTaskRegistry {
        private final Context appContext;
        private List<CleanTask> tasks = new ArrayList<CleanTask>();

        private CleanTaskRegistry(Context context) {
            this.appContext = context.getApplicationContext();
        }

        /**
         * The listener is attached before startCleanTask, so callbacks posted from the very first
         * event already see it in the snapshot. The underlying clean task receives the caller's
         * map itself, while the wrapper keeps its own per-category copies in initialFiles.
         */
        public CleanTask newTask(Object owner, Map<String, List<FileEntry>> files, CleanListener listener) {
            CleanTask task = null;
            synchronized (this) {
                task = new CleanTask(appContext, owner, files, this);
                tasks.add(task);
            }

            if (listener != null) {
                task.addListener(listener);
            }
            task.startCleanTask(files);

            return task;
        }

        /**
         * Convenience entry with no owner; StorageCleanManager.startClean uses this path.
         */
        public CleanTask startTask(Map<String, List<FileEntry>> files, CleanListener listener) {
            return newTask(null, files, listener);
        }

        /**
         * Removes by identity, so every occurrence of this exact wrapper goes, and an equal but
         * distinct object does not; a null task returns without changes.
         */
        public void removeTask(CleanTask task) {
            synchronized (this) {
                synchronized (this) {
                    if (task == null) {
                        return;
                    }

                    Iterator<CleanTask> itr = tasks.iterator();
                    while (itr.hasNext()) {
                        CleanTask current = itr.next();
                        if (current == task) {
                            itr.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one underlying clean task and acts as its listener. cleanTask is non-null from
     * startCleanTask until onFinish; once it is null, stop, onStart, onProgress notifications and
     * getCleanTask see no running task.
     */
    public static class CleanTask implements com.zenrivio.cleaner.storage.CleanTask.CleanListener {
        private Context appContext;
        private Object owner;
        private CleanTaskRegistry registry;
        private com.zenrivio.cleaner.storage.CleanTask cleanTask;

        private Handler handler = BackgroundExecutor.getHandler();
        private SnapshotList<CleanListener> listeners = new SnapshotList<CleanListener>();
        /**
         * Guarded by its own monitor rather than this, so recording progress never waits on the
         * lock used for cleanTask.
         */
        private Map<String, List<FileEntry>> cleanedFiles = new HashMap<String, List<FileEntry>>();
        /**
         * Built once in the constructor with new outer map and new lists. Later changes to the
         * caller's lists do not alter it, though the FileEntry objects are shared.
         */
        private final Map<String, List<FileEntry>> initialFiles = new HashMap<String, List<FileEntry>>();

        private CleanTask(Context context, Object owner, Map<String, List<FileEntry>> files,
                CleanTaskRegistry registry) {
            this.appContext = context.getApplicationContext();
            this.registry = registry;
            this.owner = owner;

            for (String category : files.keySet()) {
                List<FileEntry> list = new ArrayList<FileEntry>( files.get(category) );
                initialFiles.put(category, list);
            }
        }

        /**
         * The null check makes a second call a no-op while a task is live. The wrapper registers
         * itself as listener before the task is given to the task manager, so no early event can
         * be missed.
         */
        private void startCleanTask(Map<String, List<FileEntry>> files) {
            synchronized (this) {
                if (this.cleanTask == null) {
                    cleanTask = new com.zenrivio.cleaner.storage.CleanTask();
                    cleanTask.setFiles(files);
                    cleanTask.addListener(this);

                    SecurityCenter.getInstance(appContext).getTaskManager().addCleanListener(cleanTask);
                }
            }
        }

        /**
         * cleanTask is copied into a final local so the posted runnable reports this task even if
         * onFinish has already set the field to null by the time it runs.
         */
        @Override
        public void onStart() {
            LogFacade.debug("StoragetCleanManager", "on clean start");

            synchronized (this) {                
                if (cleanTask != null) {                 
                    {
                        final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<CleanListener> listeners = 
                                    (Collection<CleanListener>)CleanTask.this.listeners.getSnapshot();

                                for (CleanListener listener : listeners) {
                                    listener.onCleanStart(task);
                                }
                            }                            
                        });
                    }
                }
            }
        }

        /**
         * Records each cleaned entry, then notifies listeners. A state with an empty category or
         * empty path is dropped without notifying anyone. state.entry is dereferenced here, so it
         * must be non-null.
         */
        @Override
        public void onProgress(final FileStore state) {
            final String category = state.category;
            FileEntry entry = state.entry;

            if(TextUtils.isEmpty(category) || TextUtils.isEmpty(entry.path)){
                LogFacade.debug("StoragetCleanManager", "on onCleanProgress no path!");
                return;
            }

            LogFacade.debug("StoragetCleanManager", "on onCleanProgress! " + entry.path);

            // Appends to the category's list, creating it on the first entry. For example, two
            // progress events for the same category leave one list holding both entries in arrival
            // order.
            synchronized (cleanedFiles) {
                List<FileEntry> list = cleanedFiles.get(category);
                LogFacade.debug("StoragetCleanManager", "cleanFilePath is " + entry);
                if (list == null) {
                    list = new ArrayList<FileEntry>();
                    list.add(entry);
                    cleanedFiles.put(category, list);
                } else {
                    list.add(entry);
                }
            }

            synchronized (this) {
                if (cleanTask != null) {                 
                    {
                        final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<CleanListener> listeners = 
                                    (Collection<CleanListener>)CleanTask.this.listeners.getSnapshot();

                                for (CleanListener listener : listeners) {
                                    listener.onCleanProgress(task, state);
                                }
                            }                            
                        });
                    }
                }
            }
        }

        /**
         * The contains check means adding the same listener twice still yields one callback per
         * event.
         */
        public void addListener(CleanListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /**
         * Posts the finish notification, detaches from the underlying task and clears cleanTask
         * under this lock. Only then does it leave the registry, outside the lock.
         */
        @Override
        public void onFinish() {
            LogFacade.debug("StoragetCleanManager", "on onClean finish");

            synchronized (this) {
                if (cleanTask != null) {                 
                    {
                        final com.zenrivio.cleaner.storage.CleanTask task = cleanTask;
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<CleanListener> listeners = 
                                    (Collection<CleanListener>)CleanTask.this.listeners.getSnapshot();

                                for (CleanListener listener : listeners) {
                                    // getCleanedFiles is called when the runnable runs, not when
                                    // onFinish ran, so it reflects every entry recorded up to that
                                    // moment.
                                    listener.onCleanFinish(task,getCleanedFiles());
                                }
                            }                            
                        });
                    }

                    cleanTask.removeListener(this);
                    LogFacade.debug("StoragetCleanManager", "set clean task as null!");
                    cleanTask = null;
                }
            }

            registry.removeTask(this);
        }

        /**
         * Returns a fresh map with fresh lists on each call, so callers may modify the result
         * without affecting the wrapper.
         */
        public Map<String, List<FileEntry>> getInitialFiles() {
            Map<String, List<FileEntry>> files = new HashMap<String, List<FileEntry>>();
            for (String category : initialFiles.keySet()) {
                files.put(category, new ArrayList<FileEntry>( initialFiles.get(category)) );
            }
            return files;
        }

        /**
         * Returns null when nothing was recorded. Otherwise it builds a new map that skips null or
         * empty lists; the lists placed in it are the same instances held in cleanedFiles.
         */
        public HashMap<String, List<FileEntry>> getCleanedFiles() {
            synchronized (cleanedFiles) {
                if (cleanedFiles.size() <= 0) {
                    return null;
                }

                HashMap<String, List<FileEntry>> map = new HashMap<String, List<FileEntry>>();
                for (String cate : cleanedFiles.keySet()) {
                    List<FileEntry> entry = cleanedFiles.get(cate);
                    if (entry == null || entry.size() <= 0) {
                        continue;
                    }

                    map.put(cate, entry);
                }
                return map;
            }
        }

        /**
         * Cancels the underlying task and runs onFinish directly, so listeners get onCleanFinish
         * and the registry entry is removed. Because onFinish clears cleanTask, a second stop does
         * nothing.
         */
        public void stop() {
            synchronized (this) {
                if (this.cleanTask != null) {
                    cleanTask.cancel();
                    onFinish();
                }
            }
        }

        /**
         * Returns null once the wrapper has finished or was stopped.
         */
        public com.zenrivio.cleaner.storage.CleanTask getCleanTask() {
            synchronized (this) {
                LogFacade.debug("StoragetCleanManager", "get clean task as !" + cleanTask);
                return cleanTask;
            }
        }
    }

    /**
     * Holds one scan run: its ScanTask, the category scanners added to it, and the latest progress
     * state. state starts as a new FileStore. It is volatile so getState on another thread sees
     * the newest value set by onProgress without locking.
     */
    public static class ScanSession {
        public final ScanTask storageScanner;
        public List<CategoryScanner> storages;
        private volatile FileStore state;

        public ScanSession(ScanTask storageScanner) {
            this.state = new FileStore();
            this.storages = new ArrayList<CategoryScanner>();
            this.storageScanner = storageScanner;
        }

        public FileStore getState() {
            return state;
        }

        public void setState(FileStore state) {
            this.state = state;
        }
    }

    /**
     * Listener of one ScanTask at a time. session is created on demand and cleared in onFinish.
     * pendingScanNames holds the names of category scanners that have not yet reported through
     * onCategory.
     */
    private static class ScanDispatcher implements ScanTask.ScanListener {
        private Context appContext;
        private boolean cleanMode;
        private Handler handler = BackgroundExecutor.getHandler();
        private ScanSession session;
        private List<String> pendingScanNames = new ArrayList<String>();

        private SnapshotList<ScanListener> listeners = new SnapshotList<ScanListener>();

        private ScanDispatcher(Context context) {
            this(context, false);
        }

        private ScanDispatcher(Context context, boolean cleanMode) {
            this.appContext = context.getApplicationContext();
            this.cleanMode = cleanMode;
        }

        private void addListener(ScanListener listener) {
            listeners.add(listener);
        }

        private void removeListener(ScanListener listener) {
            listeners.remove(listener);
        }

        /**
         * Called only from getSession under this dispatcher's lock; returns the existing session
         * unchanged if one is live.
         */
        private ScanSession createCleanSession() {
            if (session == null) {
                if (LogFacade.isLoggable("SC_SCAN_PERF", 3)) {
                    LogFacade.debug("SC_SCAN_PERF", "start:" + DateFormat.format("yyyy-MM-dd kk:mm:ss",
                            System.currentTimeMillis()));
                }

                // Mode 2 with stop-on-match; the dispatcher itself is the task's listener, so all
                // progress flows back through onStart, onProgress, onCategory and onFinish here.
                session = new ScanSession(new ScanTask.Builder(appContext).setListener(this)
                        .setMode(2).setStopOnMatch(true).build());
                session.storages.add(new CommonScanner());

                if (ScanConfig.isOptionalScanEnabled(appContext)) {
                    session.storages.add(new OptionalScanner());
                }

                for (CategoryScanner scanner : session.storages) {
                    pendingScanNames.add(scanner.getName());
                    session.storageScanner.addScanItem(scanner);
                }

                SecurityCenter.getInstance(appContext).getTaskManager().addScanListener(session.storageScanner);
            }
            return session;
        }

        /**
         * Returns the live session if one exists, so repeated calls during a scan never start a
         * second scan. The clean-mode dispatcher always takes the createCleanSession path instead.
         */
        private ScanSession getSession() {
            synchronized (this) {
                if (cleanMode) {
                    return createCleanSession();
                }

                if (session == null) {
                    if (LogFacade.isLoggable("SC_SCAN_PERF", 3)) {
                        LogFacade.debug("SC_SCAN_PERF", "start:"
                                + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                    }

                    session = new ScanSession(new ScanTask.Builder(appContext).setListener(this)
                            .setMode(1).setStopOnMatch(true).build());
                    session.storages.add(new CommonScanner());
                    session.storages.add(new OptionalScanner());
                    session.storages.add(new ExtendedScanner());
                    session.storages.add(new AdditionalScanner());
                    // Cleared before the four names are added, so pending state reflects only this
                    // session's scanners.
                    pendingScanNames.clear();
                    for (CategoryScanner scanner : session.storages) {
                        pendingScanNames.add(scanner.getName());
                        session.storageScanner.addScanItem(scanner);
                    }

                    SecurityCenter.getInstance(appContext).getTaskManager().addScanListener(session.storageScanner);
                }

                return session;
            }
        }

        /**
         * Cancels the task and runs onFinish directly, so listeners are told the scan finished and
         * session becomes null. The next getSession then builds a new session.
         */
        private void stop() {
            synchronized (this) {
                if (session != null) {
                    session.storageScanner.cancel();
                    onFinish();
                }
            }
        }

        /**
         * Reads session.storageScanner, so a session must already exist; getSession creates it
         * before the task is handed to the task manager. Nothing is posted when there are no
         * listeners, so a listener added later never receives this start event.
         */
        @Override
        public void onStart() {
            synchronized (this) {
                LogFacade.debug("StoragetCleanManager", "onScanStart..");

                final ScanTask task = session.storageScanner;
                if (task != null) {
                    if (listeners.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<ScanListener> listenersCopy = (Collection<ScanListener>) ScanDispatcher.this.listeners
                                        .getSnapshot();

                                for (ScanListener listener : listenersCopy) {
                                    listener.onScanStart(task);
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * The state is stored on the session before the listener check, so getState callers see
         * progress even when nobody is listening.
         */
        @Override
        public void onProgress(final FileStore state) {
            synchronized (this) {
                session.setState(state);

                final ScanTask task = session.storageScanner;
                if (task != null) {
                    if (listeners.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<ScanListener> listenersCopy = (Collection<ScanListener>) ScanDispatcher.this.listeners
                                        .getSnapshot();

                                for (ScanListener listener : listenersCopy) {
                                    listener.onScanProgress(task, state);
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Removing the name makes isPending false for that category. For example, once the first
         * of the four normal scanners reports, isPending stays true for the other three names.
         */
        @Override
        public void onCategory(String category) {            
            synchronized (this) {
                pendingScanNames.remove(category);
            }

            if (LogFacade.isLoggable("SC_SCAN_PERF", 3)) {
                LogFacade.debug("SC_SCAN_PERF", "finish(" + category + "):"
                        + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
            }
        }

        /**
         * Posts the finish notification with the task captured in a local, then detaches and
         * clears session. The runnable therefore still has the task after session is null.
         */
        @Override
        public void onFinish() {

            synchronized (this) {
                LogFacade.debug("StoragetCleanManager", "onScanFinish..");

                if (LogFacade.isLoggable("SC_SCAN_PERF", 3)) {
                    LogFacade.debug("SC_SCAN_PERF", "finish:"
                            + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
                }

                final ScanTask task = session.storageScanner;
                if (task != null) {
                    if (listeners.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked")
                                Collection<ScanListener> listenersCopy = (Collection<ScanListener>) ScanDispatcher.this.listeners
                                        .getSnapshot();

                                for (ScanListener listener : listenersCopy) {
                                    listener.onScanFinish(task);
                                }
                            }
                        });
                    }
                    session.storageScanner.removeListener(this);
                }

                session = null;
            }
        }
        
        /**
         * Reads the list without taking the lock. A name stays listed until its onCategory arrives
         * or a new normal session clears the list.
         */
        public boolean isPending(String category) {
            return pendingScanNames.contains(category);
        }
    };

    /**
     * scanner serves full scans and cleanScanner serves clean-mode scans; each keeps its own
     * session, pending names and listeners.
     */
    private Context appContext;
    private ScanDispatcher scanner;
    private ScanDispatcher cleanScanner;
    private CleanTaskRegistry cleanRegistry;
    private FileInfoCache fileInfoCache;

    public StorageCleanManager(Context context) {
        appContext = context.getApplicationContext();
        scanner = new ScanDispatcher(appContext);
        cleanScanner = new ScanDispatcher(appContext, true);
        cleanRegistry = new CleanTaskRegistry(appContext);
    }

    /**
     * Reads the preference as a string with default "10" and parses it. A stored value that is not
     * an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static int getBigFileThreshold(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("sc_big_file_threshold", "10");
        int threshold = Integer.parseInt(value);
        return threshold;
    }

    /**
     * Same pattern as getBigFileThreshold with default "30"; a non-integer stored value throws
     * NumberFormatException.
     */
    public static int getLowStorageThreshold(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("sc_storage_low_threshold", "30");
        return Integer.parseInt(value);
    }

    /**
     * The clean starts at once; the returned wrapper can be stopped or queried for its initial and
     * cleaned files.
     */
    public CleanTask startClean(Map<String, List<FileEntry>> files, CleanListener listener) {
        return cleanRegistry.startTask(files, listener);
    }

    /**
     * Starts a clean-mode scan only if none is live; results reach listeners registered through
     * addCleanListener.
     */
    public void startCleanScan() {
        cleanScanner.getSession();
    }

    /**
     * Unlike CleanTask.addListener, no contains check is made before adding.
     */
    public void addCleanListener(StorageCleanManager.ScanListener scanListener) {
        cleanScanner.addListener(scanListener);
    }
    
    public boolean isScanPending(String category) {
        return scanner.isPending(category);
    }

    /**
     * Calling this starts a normal scan when none is running, since getSession creates and
     * registers the session.
     */
    public ScanSession getScanSession() {
        return scanner.getSession();
    }

    public void removeCleanListener(StorageCleanManager.ScanListener scanListener) {
        cleanScanner.removeListener(scanListener);
    }

    /**
     * Stops only the normal scan; a clean-mode scan started by startCleanScan is not affected.
     */
    public void stopScan() {
        scanner.stop();
    }

    /**
     * Locking on FileInfoCache.class serialises first creation across all manager instances, while
     * each manager still keeps its own cache.
     */
    public FileInfoCache getFileInfo() {
        synchronized (FileInfoCache.class) {
            if (fileInfoCache == null) {
                fileInfoCache = new FileInfoCache();
            }
            return fileInfoCache;
        }
    }
}
