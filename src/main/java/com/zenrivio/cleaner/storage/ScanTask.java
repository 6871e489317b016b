/*
 * Walks writable storage roots and lets a priority-sorted list of CategoryScanner objects claim
 * files and folders. Progress goes to ScanListener objects, and in mode 2 the task also deletes
 * what the scanners hold. execute moves through states 1 to 5. It initialises each scanner with
 * the context and a ProgressCallback, and finishes at once any that report not complete. Storages
 * are walked only if some scanner reports complete; during the walk, scanDirectory offers entries
 * to the scanners through scanFile. Afterwards the complete scanners are finished and announced,
 * and cleanItems may run. stats is written under its own lock, and cancel is polled between steps.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cleaner.storage.CleanModel.FileEntry;
import com.zenrivio.cleaner.storage.CleanModel.FileStore;
import com.zenrivio.cleaner.storage.FileScanner.ScanCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanTask implements StorageTask {
    // 1 init, 2 preparing categories, 3 scanning storages, 4 cleaning, 5 finished
    private AtomicInteger state;
    private ProgressCallback callback;
    private AtomicBoolean cancelled;

    public static class Builder {
        private int mode;
        private Context context;
        private ScanListener listener;
        private boolean stopOnMatch;

        /**
         * Keeps the application context of what is passed in rather than the context itself. Mode
         * starts at 1, which scans without cleaning, and stopOnMatch starts false.
         */
        public Builder(Context context) {
            this.listener = null;
            this.stopOnMatch = false;
            this.context = context.getApplicationContext();
            this.mode = 1;
        }

        /**
         * Any value other than 1 or 2 is ignored and the previous mode stays.
         */
        public Builder setMode(int mode) {
            if (1 == mode || 2 == mode) {
                this.mode = mode;
            }
            return this;
        }

        public Builder setListener(ScanListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * When true, scanFile stops at the first scanner that accepts a file, and scanDirectory
         * does not descend into a directory a scanner accepted.
         */
        public Builder setStopOnMatch(boolean stopOnMatch) {
            this.stopOnMatch = stopOnMatch;
            return this;
        }

        public ScanTask build() {
            return new ScanTask(this);
        }
    }

    public interface ScanListener {
        public void onStart();

        public void onCategory(String category);

        public void onProgress(FileStore stats);

        public void onFinish();
    }

    private ArrayList<ScanListener> listeners;
    /**
     * Kept sorted by ascending priority value and holds at most one scanner per category name,
     * compared ignoring case, because addScanItem is the only place scanners are added. It is
     * guarded by its own monitor.
     */
    private ArrayList<CategoryScanner> scanItems;
    private FileStore stats;
    private Context context;
    // 2 also cleans the found files after scanning
    private int mode;
    private boolean stopOnMatch;

    private ScanTask(Builder builder) {
        listeners = new ArrayList<ScanListener>();
        scanItems = new ArrayList<CategoryScanner>();

        stats = new FileStore();
        cancelled = new AtomicBoolean(false);
        callback = new ProgressCallback();
        state = new AtomicInteger(1);
        if (builder.listener != null) {
            listeners.add(builder.listener);
        }
        mode = builder.mode;
        stopOnMatch = builder.stopOnMatch;
        context = builder.context;
    }

    private void notifyCategory(String category) {
        ArrayList<ScanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<ScanListener>(listeners);
        }

        for (ScanListener l : callbacks) {
            l.onCategory(category);
        }
    }

    /**
     * Asks the scanners in priority order and reports whether any accepted f; with stopOnMatch the
     * later scanners are not asked. Only on a match are item count and pending size recomputed
     * over all scanners; otherwise the old totals stay while the current path still changes.
     * completed and freedSize are zeroed because only cleanItems counts them up.
     */
    private boolean scanFile(File f) {
        boolean complete = false;

        synchronized (scanItems) {
            Iterator<CategoryScanner> it = scanItems.iterator();
            while (it.hasNext()) {
                CategoryScanner c = it.next();
                if (c.containsFile(f)) {
                    complete = true;
                    if (stopOnMatch) {
                        break;
                    }
                }
            }
        }
        long total = 0, pending = 0;
        if (complete) {
            synchronized (scanItems) {
                Iterator<CategoryScanner> it = scanItems.iterator();
                while (it.hasNext()) {
                    CategoryScanner c = it.next();
                    total += c.getItemCount();
                    pending += c.getItemSize();
                }
            }
        }
        synchronized (stats) {
            if (complete) {
                stats.total = total;
                stats.pendingSize = pending;
            }
            stats.completed = 0;
            stats.freedSize = 0;
            stats.currentFile.path = f.getAbsolutePath();
            stats.currentFile.size = 0;
            stats.currentCategory = null;
        }
        notifyProgress();
        return complete;
    }

    /**
     * Sorts by ascending getPriority. For example, scanners with priorities 3, 1 and 2 end up
     * ordered 1, 2, 3, so the scanner with value 1 is asked first in scanFile.
     */
    class SizeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSize((CategoryScanner) lhs, (CategoryScanner) rhs);
        }

        public int compareSize(CategoryScanner lhs, CategoryScanner rhs) {

            // the highest priority is lowest
            return lhs.getPriority() < rhs.getPriority() ? -1
                    : (lhs.getPriority() == rhs.getPriority() ? 0 : 1);
        }
    }

    /**
     * Handed to each scanner in init so a scanner can report files it looks at. Each report
     * recomputes count and pending size over all scanners and pushes a progress event. It takes
     * the scanItems monitor; if called on the executing thread from inside init, Java's reentrant
     * locking lets it through.
     */
    class ProgressCallback implements ScanCallback {

        @Override
        public void onFileScanned(File file) {

            long pending = 0;
            long total = 0;
            synchronized (scanItems) {
                Iterator<CategoryScanner> it = scanItems.iterator();
                while (it.hasNext()) {
                    CategoryScanner s = it.next();
                    total += s.getItemCount();
                    pending += s.getItemSize();
                }
            }
            synchronized (stats) {
                stats.completed = 0;
                stats.freedSize = 0;
                stats.currentCategory = null;
                stats.currentFile.path = file.getAbsolutePath();
                stats.currentFile.size = StorageUtils.getSize(file);
                stats.total = total;
                stats.pendingSize = pending;
            }

            notifyProgress();
        }

    }

    /**
     * Returns true for a file a scanner accepted, or for an existing directory whose listing was
     * walked. That covers every existing directory unless stopOnMatch is set and a scanner claimed
     * it. Return values of the nested calls are not used.
     */
    private boolean scanDirectory(File dir, int depth) {
        boolean r = false;
        if (!cancelled.get()) {
            if (dir != null && dir.exists()) {
                if (dir.isFile()) {
                    if (scanFile(dir)) {
                        r = true;
                    }
                } else if (dir.isDirectory()) {
                    // The directory itself is offered before its contents, so a scanner can claim
                    // a whole folder and, with stopOnMatch, skip walking it.
                    boolean matched = scanFile(dir);
                    if (!(matched && stopOnMatch)) {
                        r = true;

                        // list() gives null for an unreadable directory; then nothing inside is
                        // visited, but r is already true.
                        String[] contents = dir.list();
                        if (contents != null) {

                            int nextDepth = depth + 1;
                            File f;
                            for (String nm : contents) {
                                // Checked before each entry, so a cancel stops a large folder
                                // partway through its listing.
                                if (cancelled.get()) {
                                    LogFacade.debug("ScanTask", "canceled, return");
                                    break;
                                }
                                f = new File(dir, nm);
                                if (f.exists()) {

                                    if (f.isFile()) {
                                        scanFile(f);
                                    } else if (f.isDirectory()) {
                                        // below the first level only app and download folders are scanned
                                        if (nextDepth > 1) {
                                            // For example, from a storage root the folder Android
                                            // is entered at depth 1 without any filter. Inside it,
                                            // a child named data is skipped, while a child named
                                            // AppCache (appcache) is entered. Files in any entered
                                            // folder are still offered through scanFile.
                                            String lowerCaseName = f.getName().toLowerCase(
                                                    Locale.US);
                                            if (lowerCaseName.contains("app")
                                                    || lowerCaseName.contains("download")) {
                                                scanDirectory(f, nextDepth);
                                            }
                                            if (LogFacade.isLoggable("ScanTask", Log.DEBUG)) {
                                                LogFacade.debug("ScanTask", lowerCaseName
                                                        + " level = " + nextDepth);
                                            }
                                        } else {
                                            scanDirectory(f, nextDepth);
                                            if (LogFacade.isLoggable("ScanTask", Log.DEBUG)) {
                                                LogFacade.debug("ScanTask", f.getAbsolutePath()
                                                        + " level = " + nextDepth);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } else {
            LogFacade.debug("ScanTask", "canceled, return");
        }

        return r;
    }

    /**
     * Listeners are copied under their monitor and called outside it, each receiving a new
     * FileStore built from stats.
     */
    private void notifyProgress() {
        ArrayList<ScanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<ScanListener>(listeners);
        }

        for (ScanListener l : callbacks) {
            l.onProgress(new FileStore(stats));
        }
    }

    private void notifyStart() {
        ArrayList<ScanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<ScanListener>(listeners);
        }

        for (ScanListener l : callbacks) {
            l.onStart();
        }
    }

    private void notifyFinish() {
        ArrayList<ScanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<ScanListener>(listeners);
        }

        for (ScanListener l : callbacks) {
            l.onFinish();
        }
    }

    /**
     * Deletes the entries of every scanner in sorted order, emptying directories rather than
     * removing them. freedSize adds the entry's recorded size minus what is still on disk. For
     * example, a 500-byte entry with 120 bytes left adds 380, and currentFile.size records the
     * 120.
     */
    private void cleanItems() {
        CategoryScanner scanner;
        if (cancelled.get()) {
            return;
        }
        Iterator<CategoryScanner> it = scanItems.iterator();
        while (it.hasNext()) {
            if (cancelled.get()) {
                break;
            }
            scanner = it.next();
            Iterator<FileEntry> fileIt = scanner.getFileEntries().iterator();
            while (fileIt.hasNext()) {
                if (cancelled.get()) {
                    break;
                }
                FileEntry fe = fileIt.next();
                File f = new File(fe.path);
                if (f.isDirectory()) {
                    StorageUtils.deleteContents(f);
                } else {
                    f.delete();
                }
                synchronized (stats) {
                    long itemSize = StorageUtils.getSize(f);
                    stats.completed++;
                    stats.freedSize += fe.size - itemSize;
                    stats.currentFile.path = fe.path;
                    stats.currentFile.size = itemSize;
                    stats.currentCategory = scanner.getCategory();
                }
                notifyProgress();
            }
        }
    }

    public int getState() {
        return state.get();
    }

    /**
     * Drops any scanner with the same category name, ignoring case, then adds the new one and
     * re-sorts by priority. For example, adding a second cache scanner replaces the first. Returns
     * false only for null.
     */
    public boolean addScanItem(CategoryScanner s) {
        boolean ret = false;
        if (s != null) {
            synchronized (scanItems) {
                Iterator<CategoryScanner> it = scanItems.iterator();
                while (it.hasNext()) {
                    if (it.next().getCategory().equalsIgnoreCase(s.getCategory())) {
                        it.remove();
                        break;
                    }
                }
                scanItems.add(s);
                Collections.sort(scanItems, new SizeComparator());
                ret = true;
            }
        }
        return ret;
    }

    public boolean removeListener(ScanListener listener) {
        if (listener == null) {
            return false;
        } else {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
        return true;
    }

    @Override
    public void execute() {
        File[] dirs;
        boolean isDirty = false;
        // reset stats
        synchronized (stats) {
            stats.reset();
        }
        state.set(1);
        notifyStart();

        boolean complete = false;
        // A cancel before the run still yields onStart followed by onFinish. Since cancelled is
        // never cleared, a cancelled task cannot be run again.
        if (cancelled.get()) {
            state.set(5);
            notifyFinish();
            return;
        } else {
            state.set(2);
        }
        try {
            synchronized (scanItems) {
                Iterator<CategoryScanner> it = scanItems.iterator();
                while (it.hasNext()) {
                    CategoryScanner c = it.next();
                    // Scanners not complete after init are finished and announced immediately.
                    // isDirty records whether any is complete, which alone decides whether
                    // storages are walked. If an init throws, the loop ends and later scanners are
                    // neither initialised nor finished here.
                    c.init(context, callback);
                    complete = c.isComplete();
                    if (!complete) {
                        c.finish();
                        notifyCategory(c.getCategory());
                    }
                    isDirty |= complete;
                }
            }
        } catch (Exception ex) {
            LogFacade.error("ScanTask", "execute init exception");
        }

        if (cancelled.get()) {
            state.set(5);
            notifyFinish();
            return;
        }

        try {

            if (isDirty) {
                state.set(3);
                // A null storage list ends the run in state 5 without finishing the complete
                // scanners and without cleaning.
                dirs = StorageUtils.getWritableStorages(context);
                if (dirs == null) {
                    state.set(5);
                    notifyFinish();
                    return;
                }

                for (File f : dirs) {
                    if (cancelled.get()) {
                        break;
                    }

                    {
                        scanDirectory(f, 0);
                    }
                }
            }
            // Complete scanners are finished only after the whole walk, so each one has been
            // offered every visited entry first.
            synchronized (scanItems) {
                Iterator<CategoryScanner> it = scanItems.iterator();
                while (it.hasNext()) {
                    CategoryScanner s = it.next();
                    if (s.isComplete()) {
                        s.finish();
                        notifyCategory(s.getCategory());
                    }
                }
            }
            // Cleaning needs mode 2 and no cancel; it does not depend on isDirty and works on
            // whatever entries the scanners hold.
            if (2 == mode && !cancelled.get()) {
                state.set(4);
                cleanItems();
            }
        } catch (Exception ex) {
            // Any exception in scanning or cleaning is logged, and the run still reaches state 5
            // and onFinish.
            LogFacade.error("ScanTask", "execute scan or clean exception");
        }
        state.set(5);
        notifyFinish();
    }

    /**
     * Built while holding the stats monitor, the same one every writer in this class takes.
     */
    public FileStore getStats() {
        synchronized (stats) {
            return new FileStore(stats);
        }
    }

    public void cancel() {
        cancelled.set(true);
        LogFacade.debug("ScanTask", "cancel() : " + cancelled.get());
    }
}
