/*
 * Copies raw resources, assets, files and streams to disk, extracts zip archives into a directory,
 * creates and empties directory trees, and wraps a single File for instance-level checks. The
 * resource and asset copies both hand their stream to writeStreamToFile, which first creates the
 * destination directory through makeDirs. Both zip extractors follow the same per-entry path: skip
 * directory entries, validate the target with resolveEntryFile, create parent directories, then
 * copy bytes through a 1 KB buffer. The copy helpers swallow every error and return nothing, while
 * the extractors pass IOException to the caller.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * <code>Utility class for {@link File}.</code>
 * 
 */
public final class FileUtils {

    /**
     * the file.
     */
    private File file;

    /**
     * Constructor.
     * 
     * @param pathname
     *            pathname
     */
    public FileUtils(String pathname) {
        file = new File(pathname);
    }

    /**
     * Copy resource file in the application to a destination directory.
     * <p>
     * This method is suitable for resource file which is stored in
     * <code>res/raw</code> directory.
     * <p>
     * Do not use this method for Android asset directory.
     * 
     * @param dest
     *            file destination without file name.
     * @param filename
     *            file name.
     * @param resId
     *            resource Id.
     */
    public static void copyRawResource(Context context, String dest, String filename, int resId) {

        InputStream input = null;

        try {
            // Any failure, including an unknown resource id or a write error inside
            // writeStreamToFile, is swallowed, so the caller cannot tell whether the copy
            // happened.
            input = context.getResources().openRawResource(resId);
            writeStreamToFile(dest, filename, input);
        } catch (Throwable e) {
            ; // skip
        } finally {
            // The input is closed here because writeStreamToFile closes only its output stream.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }

    }

    /**
     * Copy file from android asset.
     * 
     * @param context
     *            context.
     * @param dest
     *            file destination without file name.
     * @param filename
     *            file name.
     * @param assetfile
     *            asset file name.
     */
    public static void copyAsset(Context context, String dest, String filename, String assetfile) {

        InputStream input = null;

        // copy from asset.
        try {
            // The asset path is relative to the application's asset root; errors are swallowed as
            // in copyRawResource, which can leave a partly written file behind.
            input = context.getResources().getAssets().open(assetfile);
            writeStreamToFile(dest, filename, input);
        } catch (Throwable e) {
            ; // skip
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }

    }

    /**
     * Delete the contents of a folder recursively. The folder itself is kept.
     * 
     * @param fileOrDirectory
     *            the top level File, in the case of recursion, this can be a
     *            File.
     */
    public final static void deleteRecursively(File fileOrDirectory) {
        // A plain file passed here is left untouched; only the children of a directory are
        // removed.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    // Children are emptied first because File.delete does not remove a non-empty
                    // directory.
                    deleteRecursively(child);
                }
                // The delete result is ignored, so entries that cannot be removed stay in place
                // without notice.
                child.delete();
            }
        }
    }

    /**
     * Copy file.
     * 
     * @param src
     *            source file name.
     * @param dst
     *            destination file name.
     */
    public static void copyFile(String src, String dst) {

        InputStream input = null;;
        FileOutputStream output = null;
        int read;

        try {

            // make sure source file is available before deletion
            if (!new File(src).exists()) {
                // Returning before touching dst means an absent source leaves an existing
                // destination as it was.
                return;
            }

            File f = new File(dst);
            if (f.exists()) {
                // The old destination is removed up front, so if the copy then fails dst may be
                // missing or truncated.
                f.delete();
            }
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);

            // Each write uses exactly the count returned by its read, so the last short chunk is
            // not padded.
            byte[] buffer = new byte[128];

            while ((read = input.read(buffer)) != -1) {

                output.write(buffer, 0, read);

            }

        } catch (Throwable e) {

        } finally {

            // clean up
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write stream into a file.
     * 
     * @param dest
     *            file destination without file name.
     * @param filename
     *            file name.
     * @param input
     *            input stream.
     */
    public static void writeStreamToFile(String dest, String filename, InputStream input) {
        FileOutputStream output = null;
        int read;

        try {
            // Only creates dest when needed; its return value reports prior existence, not
            // success, so it is ignored here.
            FileUtils.makeDirs(dest);
            // An existing file with this name is overwritten; the input is read to its end but not
            // closed here.
            output = new FileOutputStream(dest + File.separator + filename);
            byte[] buffer = new byte[128];

            while ((read = input.read(buffer)) != -1) {

                output.write(buffer, 0, read);

            }
        } catch (Throwable e) {
            ; // skip
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
        }
    }

    /**
     * Extracts every file entry of the archive under directory, overwriting existing files. An
     * IOException from resolveEntryFile or from I/O stops extraction, and entries already written
     * stay on disk.
     */
    public static final void extractZip(ZipFile apkFile, String directory) throws IOException {
        // The trailing separator lets entry names be appended directly, e.g. "/data/out" plus
        // "a/b.txt" becomes "/data/out/a/b.txt".
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        byte[] buffer = new byte[1024];
        for (final Enumeration<? extends ZipEntry> entries = apkFile.entries(); entries.hasMoreElements();) {
            final ZipEntry entry = entries.nextElement();
            final String name = entry.getName();
            final InputStream entryStream;
            final int lastSepIndex = findLastSeparator(name);
            // Names ending in a separator are directory entries, e.g. "lib/" gives lastSepIndex 3
            // and length 4; their directories are created later when a file inside them is
            // extracted.
            if ((lastSepIndex + 1) == name.length()) {
                continue;
            }

            // Validation comes before any stream is opened or directory made, so a rejected entry
            // creates nothing on disk.
            final File targetFile = resolveEntryFile(directory, name);
            entryStream = apkFile.getInputStream(entry);
            if (-1 != lastSepIndex) {
                // Creates the entry's parent path, e.g. "lib/x86/a.so" gives "lib/x86"; the mkdirs
                // result is not checked and a failure shows up when the output stream opens.
                new File(directory + name.substring(0, lastSepIndex)).mkdirs();
            }
            final FileOutputStream outputStream = new FileOutputStream(targetFile);
            try {
                int nextByte;
                if (LogFacade.isLoggable("FileUtils", Log.DEBUG)) {
                    LogFacade.debug("FileUtils", "Extracting: " + directory + name);
                }
                while (true) {
                    nextByte = entryStream.read(buffer);
                    if (-1 == nextByte) {
                        break;
                    }
                    outputStream.write(buffer, 0, nextByte);
                }
            } finally {
                // The output close error is ignored so the entry stream is still closed; a close
                // error on the entry stream does propagate.
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // ignore
                }
                entryStream.close();
            }
        }
        return;
    }

    /**
     * Same extraction as extractZip but reading entries one after another from an open stream; the
     * stream is left open for the caller.
     */
    public static final void extractZipStream(ZipInputStream zipStream, String directory) throws IOException {
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        byte[] buffer = new byte[1024];
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            final String name = entry.getName();
            final int lastSepIndex = findLastSeparator(name);
            if ((lastSepIndex + 1) == name.length()) {
                continue;
            }

            final File targetFile = resolveEntryFile(directory, name);
            if (-1 != lastSepIndex) {
                new File(directory + name.substring(0, lastSepIndex)).mkdirs();
            }

            final FileOutputStream outputStream = new FileOutputStream(targetFile);
            try {
                int nextByte;
                if (LogFacade.isLoggable("FileUtils", Log.DEBUG)) {
                    LogFacade.debug("FileUtils", "Extracting: " + directory + name);
                }
                while (true) {
                    // After getNextEntry, read returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one entry.
                    nextByte = zipStream.read(buffer);
                    if (-1 == nextByte) {
                        break;
                    }
                    outputStream.write(buffer, 0, nextByte);
                }
            } finally {
                // Unlike extractZip, a failure closing this output propagates as IOException.
                outputStream.close();
            }
        }
        return;
    }

    /**
     * Returns true when the path is absent or a SecurityException is raised, otherwise the result
     * of the delete; a directory is removed only if it is empty.
     */
    public static boolean deleteIfExists(String path) {
        final boolean result;
        try {
            final FileUtils testFile = new FileUtils(path);
            if (testFile.exists2()) {
                result = testFile.delete();
            } else {
                result = true;
            }
        } catch (SecurityException e) {
            return true;
        }
        return result;
    }

    /**
     * Creates the directory and all its parents.
     * 
     * @return true if the directory already existed.
     */
    public static boolean makeDirs(String path) {
        // Walks each '/' in path and creates the prefix before it, then path itself: for
        // "/data/a/b" makeDir gets "", "/data", "/data/a" and "/data/a/b". Returns false whenever
        // path did not exist before, whatever the outcome of creation.
        int ndx = 0;

        File checkFile = new File(path);
        if (checkFile.exists()) {
            return true;
        }

        boolean result = false;

        while ((ndx = path.indexOf('/', ndx)) != -1) {
            makeDir(path.substring(0, ndx));

            // Steps past the separator just found; without it indexOf would return the same
            // position forever.
            ++ndx;
        }

        makeDir(path);
        return result;
    }

    /**
     * Creates one directory level; existing paths are left alone and a SecurityException is
     * swallowed, so makeDirs goes on to the next level.
     */
    private static void makeDir(String path) {
        File newDirFile = new File(path);
        if (!newDirFile.exists()) {
            try {
                newDirFile.mkdir();
            } catch (SecurityException e) {
                return;
            }
        }
    }

    /**
     * Zip entry names may use either '/' or '\\', so the later of the two counts; -1 means no
     * separator.
     */
    private static final int findLastSeparator(final String name) {
        return Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    }

    /**
     * Compares canonical paths so ".." segments and symbolic links are resolved before the check.
     * Example: directory "/data/out/" and name "../x" resolve to "/data/x", which lacks the prefix
     * "/data/out/" and is rejected. The separator added to base keeps a sibling such as
     * "/data/outside" from matching "/data/out".
     */
    private static File resolveEntryFile(final String directory, final String name) throws IOException {
        final File target = new File(directory + name);
        String base = new File(directory).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return target;
    }

    public boolean exists2() {
        return file.exists();
    }

    /**
     * Renames to the File wrapped by the other instance.
     */
    public boolean renameTo(FileUtils dest) {
        return file.renameTo(dest.file);
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public String[] list() {
        return file.list();
    }

    public boolean createNewFile() {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            // The original IOException reaches the caller although this method declares none;
            // writing throw lets the compiler treat the method as ending here.
            throw sneakyThrow(e);
        }
    }

    public boolean delete() {
        return file.delete();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the same exception object is thrown unchanged.
        throw (T) thrown;
    }
}
