/*
 * Static file-system helpers for the scan and clean tasks. They measure files and folders by
 * recursion, empty folders, and find cache folders under Android/data on each storage root. They
 * also give the public Download and DCIM thumbnail paths and pick the storage roots that accept a
 * new file. Recursion relies on File.list() and treats an unlistable directory as empty. A null or
 * missing file measures 0 and is not deleted.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.os.Environment;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.MountsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StorageUtils {

    /**
     * A directory's size is the sum of its files' lengths, found by computeSize. A missing path
     * gives 0, which the tasks use to measure what is left after a delete.
     */
    public static long getSize(File f) {
        long ret = 0;
        if (!isMissing(f)) {
            if (f.isDirectory()) {
                ret = computeSize(f);
            } else if (f.isFile()) {
                ret = f.length();
            }
        }
        return ret;
    }

    public static File getDownloadDir() {
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Appends each name after a slash. With no names, the built length equals the base path
     * length, so the same File is returned; joinPath(dcim, ".thumbnails") gives dcim/.thumbnails.
     */
    private static File joinPath(File basePath, String... names) {
        StringBuilder sb = new StringBuilder();
        sb.append(basePath.getAbsolutePath());
        for (String nm : names) {
            sb.append('/');
            sb.append(nm);
        }
        return sb.length() != basePath.getAbsolutePath().length() ? new File(sb.toString())
                : basePath;
    }

    /**
     * For each root, collects root/Android/data/<entry>/cache for every subdirectory whose cache
     * folder exists, is a directory and is writable. A null array gives null, and a root without
     * matches adds nothing. For example, a root with two app folders that both have writable cache
     * folders yields two entries.
     */
    public static List<File> findCacheDirs(File[] dirs) {
        if (dirs == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            List<File> ret = new ArrayList<File>();

            for (File d : dirs) {
                sb.setLength(0);
                sb.append(d.getAbsolutePath()).append('/').append("Android").append('/')
                        .append("data");
                File androidData = new File(sb.toString());
                if (androidData.exists()) {
                    File[] subs = androidData.listFiles();
                    if (subs != null && subs.length > 0) {
                        for (File s : subs) {
                            if (s != null && s.isDirectory()) {
                                sb.setLength(0);
                                File cachePart = new File(sb.append(s.getAbsolutePath()).append('/')
                                        .append("cache").toString());
                                if (cachePart.exists() && cachePart.canWrite()
                                        && cachePart.isDirectory()) {
                                    ret.add(cachePart);
                                }
                            }
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Gives null when no paths are reported. Otherwise it returns, in reported order, only the
     * roots where isWritable could create a probe file; the array may be empty.
     */
    public static File[] getWritableStorages(Context context) {
        File[] ret;
        String[] paths = MountsHelper.getRemovableStoragePaths(context);
        if (paths == null) {
            ret = null;
        } else {
            File f;
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < paths.length; i++) {
                f = new File(paths[i]);
                if (StorageUtils.isWritable(f)) {
                    files.add(f);
                }
            }
            int count = files.size();
            ret = new File[count];
            for (int i = 0; i < count; i++) {
                ret[i] = files.get(i);
            }
        }
        return ret;
    }

    public static File getThumbnailDir() {
        return joinPath(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                ".thumbnails");
    }

    /**
     * Removes everything inside f but keeps f itself. Returns true only for an existing directory
     * whose children were all deleted, so a missing path or a plain file gives false. An
     * unlistable directory gives true with nothing removed.
     */
    public static boolean deleteContents(File f) {
        boolean complete = false;
        if (!isMissing(f)) {
            if (f.isDirectory()) {
                complete = true;
                String[] contents = f.list();
                if (contents != null) {
                    File g;
                    for (String nm : contents) {
                        g = new File(f, nm);
                        complete &= deleteRecursively(g);
                    }
                }
            }
        }

        return complete;
    }

    private static boolean isMissing(File f) {
        return f == null || !f.exists();
    }

    private static long computeSize(File f) {
        long ret = 0;
        if (!isMissing(f)) {
            if (f.isDirectory()) {
                File g;
                String[] contents = f.list();
                if (contents != null) {
                    int count = contents.length;
                    for (int i = 0; i < count; i++) {
                        g = new File(f, contents[i]);
                        ret += computeSize(g);
                    }
                }
            } else if (f.isFile()) {
                ret = f.length();
            }
        }
        return ret;
    }

    /**
     * Children are deleted depth-first so the directory is empty before f.delete(). The result
     * reflects only f, so a child that failed to delete shows up as f failing.
     */
    private static boolean deleteRecursively(File f) {
        boolean success = false;
        if (!isMissing(f)) {
            if (f.isDirectory()) {
                String[] contents = f.list();
                if (contents != null) {
                    File g;
                    for (String nm : contents) {
                        g = new File(f, nm);
                        deleteRecursively(g);
                    }
                }
            }
            success = f.delete();
        }
        return success;
    }

    /**
     * Probes by creating an empty file with a random UUID name and removing it in finally; a
     * second name is drawn if the first exists. Any exception counts as not writable.
     */
    private static final boolean isWritable(File dir) {
        boolean isWritable = false;
        File file = null;
        String filenamePrefix;
        if (null != dir && dir.isDirectory()) {
            try {
                filenamePrefix = String.valueOf(UUID.randomUUID());
                file = new File(dir, filenamePrefix);
                if (file.exists()) {
                    filenamePrefix = String.valueOf(UUID.randomUUID());
                    file = new File(dir, filenamePrefix);
                }
                file.createNewFile();
                isWritable = true;
            } catch (Exception e) {

                LogFacade.verbose("StorageUtils",
                        "Got exception while checking directory writability.", e);
            } finally {
                if (null != file && file.exists()) {
                    file.delete();
                }
            }
        }
        return isWritable;
    }
}
