/*
 * Walks one or more filesystem roots depth first and yields each readable regular file as a
 * FileScanObj. open seeds a stack with the canonical roots, each carrying an equal share of a
 * total weight of 1. Popping a directory pushes its children with the parent's weight split
 * evenly, and each finished or skipped entry adds its weight to progress, which next stamps on
 * each object. Symbolic links are followed through JniHelper, and a SymLinkTracker cache of root
 * directories and link targets keeps the walk from covering a tree twice. hasNext prefetches into
 * pendingObj, and the walk yields nothing until open runs.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.cache.FileCache;
import com.zenrivio.dsf.cache.SymLinkTracker;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.utils.FileStat;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.JniHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * It's a ContentEnumerator on regular disk files.
 */
public class FileEnumerator implements ContentEnumerator {
    private static final String LOG_TAG = "FileEnumerator";

    /**
     * Copied onto every object by next.
     */
    private int scanFlags;
    /**
     * Visited root directories and resolved link targets for the current pass; null between close
     * and open.
     */
    private FileCache fileCache = null;
    private PathStack pathStack = null;
    private ScanObj pendingObj = null;
    /**
     * Set when a root entry is popped so that expandDirectory records that directory in the cache
     * once.
     */
    private boolean cacheNext = true;
    private List<String> rootPaths = null;
    private Context appContext = null;
    private float weight = 1.0f;
    private boolean rewindOnFinish = false;
    /**
     * Sum of the weights of entries already finished, staying within 0..1 as long as root weights
     * add up to 1.
     */
    private float progress = 0.0f;
    /**
     * Subtrees never walked; isExcluded matches an entry either as the whole path or as a
     * directory prefix.
     */
    private ArrayList<String> excludedPaths = new ArrayList<String>() {
        private static final long serialVersionUID = 1;
        {
            add("/sys");
            add("/proc");
            add("/dev");
            add("/data/app"); //Skip the APK path.
            add("/system/app");  // And we don't scan the system app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                add("/system/priv-app");
            } 
            add("/mnt/asec"); //Skip the asec path.
        }
    };

    private static class PathEntry {
        private String path;
        private float weight;
        /**
         * Set when the path came through a symlink or the legacy storage mapping, which makes
         * nextScanObj check the cache for ancestors and record the path.
         */
        private boolean fromSymlink = false;

        public PathEntry(String path, float weight) {
            this.path = path;
            this.weight = weight;
        }
    }

    private static class PathStack {
        private final Stack<PathEntry> entries = new Stack<PathEntry>();

        public PathStack() {
        }

        public PathEntry pop() {
            return entries.pop();
        }

        public void push(String path, float weight) {
            // Null paths are dropped silently and never reach the stack.
            if (path != null) {
                PathEntry pe = new PathEntry(path, weight);
                entries.push(pe);
            }
        }

        public boolean isEmpty() {
            return entries.empty();
        }

        public void clear() {
            entries.clear();
        }
    }

    public FileEnumerator(Context context, String path) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        String canonicaledPath = null;
        // A null or empty path leaves rootPaths null, so open seeds nothing and the enumerator
        // yields no objects.
        if (!TextUtils.isEmpty(path)) {
            canonicaledPath = canonicalize(path);
        }

        if (canonicaledPath != null) {
            rootPaths = new ArrayList<String>();
            rootPaths.add(canonicaledPath);
        }

        LeakTracer.track(this, "FileEnumerator");
    }

    public FileEnumerator(Context context, List<String> paths) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        // The caller's list is kept by reference and returned by getRootPaths; roots are
        // canonicalized only when open runs.
        rootPaths = paths;

        LeakTracer.track(this, "FileEnumerator");
    }

    private void expandDirectory(PathEntry pathEntry, PathStack pathStack, FileCache fileCache) {
        String path = pathEntry.path;
        String[] files = new FileUtils(path).list();

        // A null or empty listing counts the directory as finished by adding its whole weight to
        // progress.
        if (files != null && files.length > 0) {
            // Ensures exactly one separator between the directory and each child name.
            if (path.charAt(path.length() - 1) != '/') {
                path += "/";
            }

            // count the valid subfiles in the list
            int fileNumber = 0;
            for (int i = 0; i < files.length; i++) {
                String name = files[i];
                if (name.length() > 0) {
                    fileNumber++;
                }
            }

            if (fileNumber > 0) {
                // Example: a weight of 0.5 with 4 named children gives 0.125 each; empty names get
                // no share and are not pushed.
                float perFileWeight = pathEntry.weight / fileNumber;
                for (int i = 0; i < files.length; i++) {
                    String name = files[i];
                    if (name.length() > 0) {
                        pathStack.push((path + name), perFileWeight);
                    }
                }
            } else {
                progress += pathEntry.weight;
            }
        } else {
            progress += pathEntry.weight;
        }

        // Only a root directory reaches here with cacheNext set; caching it lets links pointing
        // back into that root be recognized as already covered.
        if (cacheNext) {
            fileCache.add(pathEntry.path);
            if (LogFacade.isLoggable(LOG_TAG, 3)) {
                LogFacade.debug(LOG_TAG, "Add into cache : " + pathEntry.path);
            }
            cacheNext = false;
        }
    }

    private boolean resolveEntry(PathEntry entry, FileStat fStat) {
        boolean resolved = false;
        FileCache symlinkTracker = null;
        FileStat tempStat = null;

        // Each pass follows one link hop; the loop ends on a non-link, a failed stat, a failed
        // resolution or a target already seen in this chain.
        while (true) {
            // Legacy storage paths are rewritten before the stat and marked like a link for the
            // later ancestor check.
            String mediaPath = mapLegacyStoragePath(entry.path);
            if (mediaPath != null) {
                entry.path = mediaPath;
                entry.fromSymlink = true;
            }

            try {
                tempStat = JniHelper.getFileStat(entry.path);
                if (tempStat == null) {
                    resolved = false;
                    break;
                }
            } catch (Exception e) {
                LogFacade.verbose(LOG_TAG, "getFileStat exception", e);
                resolved = false;
                break;
            }

            // anything but a symbolic link ends the resolution
            if (tempStat.getType() != 6) {
                resolved = true;
                break;
            }

            entry.fromSymlink = true;
            if (symlinkTracker == null) {
                // A fresh tracker per call records only this chain: a link a to b to a stops on
                // the second hop because a is already tracked.
                symlinkTracker = new SymLinkTracker(this.appContext);
            }
            symlinkTracker.add(entry.path);

            try {
                // Targets are canonicalized so relative links become absolute paths before the
                // cycle check and the next stat.
                String target = canonicalize(JniHelper.resolveSymLink(entry.path));
                if (target == null) {
                    resolved = false;
                    break;
                }
                entry.path = target;

            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG,
                            "Got exception when to resolve path = " + entry.path
                                    + ", e = " + e.toString());
                }
                resolved = false;
                break;
            }

            // stop on a link cycle
            if (symlinkTracker.contains(entry.path)) {
                resolved = false;
                break;
            }
        }

        if (symlinkTracker != null) {
            symlinkTracker.close();
        }

        if (resolved) {
            // Any remaining . or .. segment rejects the entry even though the stat succeeded.
            if (entry.path.startsWith("./")
                    || entry.path.endsWith("/.")
                    || entry.path.contains("/./")
                    || entry.path.startsWith("../")
                    || entry.path.endsWith("/..")
                    || entry.path.contains("/../")) {
                resolved = false;
            }
        }

        // fStat receives the final target's stat only on success; on failure it keeps the state it
        // was created with.
        if (resolved && tempStat != null && fStat != null) {
            fStat.copyFrom(tempStat);
        }
        return resolved;
    }

    /**
     * Falls back from the canonical path to the absolute path and then to the input itself, so
     * null comes back only for a null input.
     */
    private String canonicalize(String path) {
        try {
            File f = new File(path);
            return f.getCanonicalPath();
        } catch (Exception e) {
            try {
                File f = new File(path);
                return f.getAbsolutePath();
            } catch (Exception e2) {
            }
        }
        return path;
    }

    /*
     * Maps a path under /storage/emulated/legacy onto the external storage
     * directory.
     */
    private String mapLegacyStoragePath(String filePath) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !TextUtils.isEmpty(filePath)) {

            File mediaFile = Environment.getExternalStorageDirectory();
            if (mediaFile != null) {
                String external = mediaFile.toString();
                // Example: "/storage/emulated/legacy/DCIM/a.jpg" becomes the external storage
                // directory followed by "/DCIM/a.jpg"; other paths give null and stay unchanged.
                if (filePath.startsWith("/storage/emulated/legacy")) {
                    LogFacade.debug(LOG_TAG,"filePath.startsWith(LEGACY_PATH)");
                    int index = filePath.indexOf("/storage/emulated/legacy");
                    index += "/storage/emulated/legacy".length();
                    result = external + filePath.substring(index);
                }
            }
        }
        return result;
    }

    private void initPathStack() {
        // No roots leaves fileCache and pathStack null, which nextScanObj treats as an empty walk.
        if (rootPaths == null || rootPaths.size() == 0) {
            return;
        }

        fileCache = new SymLinkTracker(this.appContext);
        pathStack = new PathStack();
        progress = 0.0f;

        for (int i = 0; i < rootPaths.size(); i++) {
            String canonicaledPath = canonicalize(rootPaths.get(i));
            if (canonicaledPath != null) {
                // Example: three roots each start with weight 1/3, so the weights across the whole
                // walk add up to 1.
                pathStack.push(canonicaledPath, 1.0f / rootPaths.size());
            }
        }
    }

    private ScanObj nextScanObj() {
        // Covers iteration before open or after close as well as an exhausted walk.
        if (fileCache == null || pathStack == null || pathStack.isEmpty()) {
            LogFacade.debug(LOG_TAG, "PathStack is empty.");
            return null;
        }

        PathEntry entry = null;
        boolean isReadable = false;

        // walk the stack until a readable regular file is found
        while (!isReadable && !pathStack.isEmpty()) {
            entry = pathStack.pop();

            if (entry == null || entry.path == null) {
                // A null entry ends this call with no object, even if the stack still has entries.
                return null;
            }

            // rootPaths holds the strings as given, so this matches only when a popped path equals
            // a stored root exactly.
            if (rootPaths != null && rootPaths.contains(entry.path)) {
                cacheNext = true;
            }

            if (isExcluded(entry.path)) {
                progress += entry.weight;
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG, entry.path + " has been filtered out.");
                }
            } else if (new FileUtils(entry.path).canRead()) {
                FileStat fStat = new FileStat();
                boolean resolved = resolveEntry(entry, fStat);
                // Skipped are unresolved entries, link targets lying inside an already cached
                // tree, and paths already cached, each counted as finished.
                if (resolved == false
                        || (entry.fromSymlink == true && fileCache.containsAncestor(entry.path) == true)
                        || fileCache.contains(entry.path) == true) {
                    progress += entry.weight;
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG,
                                entry.path + "\n Is reasovled file : " + resolved
                                        + "\n Is Orig Link : " + entry.fromSymlink
                                        + "\n Ancestor contained in file cache : "
                                        + fileCache.containsAncestor(entry.path)
                                        + "\n Contained in file cache : "
                                        + fileCache.contains(entry.path));
                    }
                    isReadable = false;
                    continue;
                }

                // Type 2 is expanded as a directory and type 1 returned as a regular file,
                // matching the FT_DIR and FT_REG names in the log below.
                if (fStat.getType() == 2) {
                    expandDirectory(entry, pathStack, fileCache);
                    isReadable = false;
                } else if (fStat.getType() == 1) {
                    // Progress counts the file itself before it is returned, so the stamped value
                    // treats it as done.
                    progress += entry.weight;
                    isReadable = true;
                } else {
                    progress += entry.weight; // skip all non regular files
                    isReadable = false;
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG, entry.path + " is not FT_DIR or  FT_REG.");
                    }
                }

                // Recording link targets after processing keeps a second link to the same target
                // from being walked again.
                if (entry.fromSymlink) {
                    fileCache.add(entry.path);
                    if (LogFacade.isLoggable(LOG_TAG, 3)) {
                        LogFacade.debug(LOG_TAG, "Add into cache : " + entry.path);
                    }
                }
            } else {
                progress += entry.weight;
                if (LogFacade.isLoggable(LOG_TAG, 3)) {
                    LogFacade.debug(LOG_TAG, entry.path + " isn't allowed to read.");
                }
            }
        }

        if (isReadable && entry != null) {
            return new FileScanObj(entry.path);
        } else {
            return null;
        }
    }

    protected boolean isExcluded(String filePath) {
        if ((excludedPaths == null) || (filePath == null)) {
            return false;
        }
        for (int i = 0; i < excludedPaths.size(); i++) {
            // An empty entry ends the check of the list, so entries after it are not consulted.
            if (TextUtils.isEmpty(excludedPaths.get(i))) {
                break;
            }
            // Example: "/proc/1/stat" is excluded by "/proc" because the next character is '/',
            // while "/process" is not.
            if (filePath.length() < excludedPaths.get(i).length()) {
                continue;
            }
            if (filePath.length() == excludedPaths.get(i).length() &&
                    filePath.equals(excludedPaths.get(i))) {
                return true;
            } else if (filePath.length() > excludedPaths.get(i).length() &&
                    (filePath.charAt(excludedPaths.get(i).length()) == '/') &&
                    filePath.startsWith(excludedPaths.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void open() {
        initPathStack();
    }

    @Override
    public void close() {
        if (pathStack != null) {
            pathStack.clear();
        }

        if (fileCache != null) {
            fileCache.close();
            // Nulling the cache makes nextScanObj return null until open runs again.
            fileCache = null;
        }

        pendingObj = null;
        progress = 0.0f;
    }

    @Override
    public String getContentType() {
        return ContentType.FILE.getTypeName();
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @Override
    public boolean hasNext() {
        // Prefetching lets hasNext answer without losing the object; next then hands out this same
        // object.
        if (pendingObj == null) {
            pendingObj = nextScanObj();
        }

        return pendingObj != null;
    }

    @Override
    public ScanObj next() {
        ScanObj so = pendingObj;

        // Lets next work without a prior hasNext.
        if (pendingObj == null) {
            so = nextScanObj();
        }

        if (so != null) {
            so.setMeta("DeviceContentEnumerator.Progress", Float.valueOf(progress));
            so.setScanFlags(scanFlags);
            // When rewindOnFinish is set, every object is marked for a forced scan.
            if (rewindOnFinish) {
                so.markForceScan();
            }
        }

        // Cleared so the following hasNext or next moves on through the walk.
        pendingObj = null;
        return so;
    }

    @Override
    public void rewind() {
        // Starts a whole new pass with a fresh cache and progress from 0, re-reading the roots.
        close();
        open();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    public List<String> getRootPaths() {
        return rootPaths;
    }
}
