/*
 * Deletes a caller-supplied set of files and directories, grouped by category, and reports
 * progress to registered listeners. A caller fills the task with setFiles and registers listeners,
 * then calls execute. execute totals the work into the shared stats, walks every category in
 * deleteFiles and finally clears the file map. cancel may be called from another thread and is
 * checked between entries. Listener lists are copied under their lock before callbacks run, and
 * each progress callback gets a new FileStore built from stats.
 */
package com.zenrivio.cleaner.storage;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cleaner.storage.CleanModel.FileEntry;
import com.zenrivio.cleaner.storage.CleanModel.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CleanTask implements StorageTask {
    /**
     * Maps a category name to the entries to delete. setFiles fills it with copies of the caller's
     * lists, and execute clears it at the end, so the task must be given files again before it is
     * run again.
     */
    private HashMap<String, ArrayList<FileEntry>> filesByCategory;
    private ArrayList<CleanListener> listeners;
    /**
     * Set by cancel and polled between entries. Nothing resets it, so once cancelled, every later
     * execute finishes right after onStart.
     */
    private AtomicBoolean cancelled;
    private AtomicBoolean running;
    private FileStore stats;

    public interface CleanListener {
        public void onStart();

        public void onProgress(CleanModel.FileStore stats);

        public void onFinish();
    }

    public CleanTask() {
        running = new AtomicBoolean(false);
        cancelled = new AtomicBoolean(false);
        stats = new FileStore();
        listeners = new ArrayList<CleanListener>();
        filesByCategory = new HashMap<String, ArrayList<FileEntry>>();
    }

    private void notifyProgress() {
        ArrayList<CleanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<CleanListener>(listeners);
        }

        for (CleanListener l : callbacks) {
            l.onProgress(new FileStore(stats));
        }
    }

    private void notifyStart() {
        ArrayList<CleanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<CleanListener>(listeners);
        }

        for (CleanListener l : callbacks) {
            l.onStart();
        }
    }

    private void notifyFinish() {
        ArrayList<CleanListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<CleanListener>(listeners);
        }

        for (CleanListener l : callbacks) {
            l.onFinish();
        }
    }

    /**
     * A directory only has its contents removed; a plain file is deleted. After each entry the
     * counters move and listeners are told. currentFile.size is measured after the delete, so it
     * is what remains on disk: 0 for a file that was removed, because getSize returns 0 for a
     * missing path. A cancel takes effect after the current entry and skips the remaining
     * categories.
     */
    private void deleteFiles() {
        File f;
        FileEntry fe;
        ArrayList<FileEntry> entries;
        String category;

        Iterator<String> catIt = filesByCategory.keySet().iterator();
        while (catIt.hasNext()) {
            category = catIt.next();
            entries = filesByCategory.get(category);
            if (entries != null) {
                Iterator<FileEntry> eit = entries.iterator();
                while (eit.hasNext()) {
                    fe = eit.next();
                    f = new File(fe.path);
                    if (f.isDirectory()) {
                        StorageUtils.deleteContents(f);
                    } else {
                        f.delete();
                    }

                    synchronized (stats) {
                        stats.completed++;
                        stats.freedSize += fe.size;
                        stats.currentFile.path = fe.path;
                        stats.currentFile.size = StorageUtils.getSize(f);
                        stats.currentCategory = category;
                        notifyProgress();
                    }
                    if (cancelled.get()) {
                        break;
                    }
                }
                if (cancelled.get()) {
                    break;
                }
            }
        }
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * A null map leaves the current files untouched. Otherwise the old map is emptied and refilled
     * with per-category copies, so later edits to the caller's lists do not reach the task.
     */
    public void setFiles(Map<String, List<FileEntry>> files) {
        if (files != null) {
            filesByCategory.clear();
            Iterator<String> it = files.keySet().iterator();
            while (it.hasNext()) {
                String category = it.next();
                filesByCategory.put(category, new ArrayList<FileEntry>(files.get(category)));
            }
        }
    }

    /**
     * Returns true for any non-null listener, whether or not it was registered.
     */
    public boolean removeListener(CleanListener listener) {
        if (listener == null) {
            return false;
        } else {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
        return true;
    }

    /**
     * Returns true only when the listener was newly added; null or an already registered listener
     * gives false.
     */
    public boolean addListener(CleanListener listener) {
        boolean ret = false;
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    ret = listeners.add(listener);
                }
            }
        }
        return ret;
    }

    @Override
    public void execute() {
        FileEntry fe;
        // total adds each category's entry count to the entries' byte sizes. For example, two
        // entries of 100 and 300 bytes give 2 + 400 = 402.
        long total = 0;
        ArrayList<FileEntry> entries;

        running.set(true);
        notifyStart();

        if (cancelled.get()) {
            running.set(false);
            notifyFinish();
            return;
        }

        Iterator<ArrayList<FileEntry>> it = filesByCategory.values().iterator();
        while (it.hasNext()) {
            entries = it.next();
            total += entries.size();
            Iterator<FileEntry> entIt = entries.iterator();
            while (entIt.hasNext()) {
                fe = entIt.next();
                total += fe.size;
            }
        }
        synchronized (stats) {
            stats.total = total;
            stats.pendingSize = 0;
        }
        if (cancelled.get()) {
            running.set(false);
            notifyFinish();
            return;
        }
        // An exception from deleteFiles is logged and not rethrown, so the map is still cleared
        // and onFinish still reaches the listeners.
        try {
            deleteFiles();
        } catch (Exception ex) {
            LogFacade.error("CleanTask", "execute exception");
        }
        filesByCategory.clear();
        running.set(false);
        notifyFinish();
    }
}
