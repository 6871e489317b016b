/*
 * Finds the mount paths of external and removable storage and filters them down to the ones worth
 * scanning. On KitKat and later, getRemovableStoragePaths uses getExternalFilesDirPaths. On older
 * releases it reads dev_mount entries through readVoldFstabMounts, keeps the ones RemovableStorage
 * also lists, and adds the primary external storage directory. When nothing is found there, it
 * falls back to RemovableStorage alone. Callers such as the scan job builder then apply
 * filterValidStoragePaths, which removes paths that cannot be stat'ed, links, and emulated paths
 * once a legacy emulated path is present. Paths are collected in hash sets, so their order is not
 * kept.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class MountsHelper {

    /**
     * Returns the third space-separated token of each line whose first token is "dev_mount"; for
     * "dev_mount sdcard /mnt/sdcard auto" that is "/mnt/sdcard". A missing file, an empty file or
     * any read error gives an empty list, because every exception is caught.
     */
    public static LinkedList<String> readVoldFstabMounts() {
        File fstabFile = new File("/etc/vold.fstab");
        final byte[] tempReadBuffer = new byte[1024];
        int len;
        int total = 0;
        FileInputStream fis;
        byte readBuffer[] = null;
        LinkedList<String> mounts = new LinkedList<String>();

        try {
            fis = new FileInputStream(fstabFile);
            // Reads in 1024-byte chunks and grows readBuffer by each chunk's length. Reading stops
            // as soon as a read returns fewer than 1024 bytes.
            do {
                len = fis.read(tempReadBuffer);
                if (len > 0) {
                    if (readBuffer != null) {
                        final byte[] appendBuffer = new byte[len + readBuffer.length];
                        System.arraycopy(readBuffer, 0, appendBuffer, 0, readBuffer.length);
                        readBuffer = appendBuffer;
                    } else {
                        readBuffer = new byte[len];
                    }
                    // The new chunk is placed at offset total, after the bytes copied over from
                    // the previous buffer.
                    System.arraycopy(tempReadBuffer, 0, readBuffer, total, len);
                    total += len;
                }
            } while (len == tempReadBuffer.length);
            fis.close();

            String fileContent = new String(readBuffer);
            String[] lines = fileContent.split("\\r?\\n");

            for (int i = 0; i < lines.length; i++) {
                String[] parts = lines[i].split(" ");
                if (parts != null && parts[0] != null) {
                    if (parts[0].equals("dev_mount")) {
                        if (parts.length >= 3 && parts[2] != null) {
                            String mountPoint = parts[2];
                            mounts.add(mountPoint);
                        }
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
        } catch (Exception e) {
        }
        return mounts;
    }

    /**
     * May return null on KitKat and later when no path is found there. Before KitKat, Samsung
     * models whose name starts with "GT-I95" skip vold.fstab, which sends them to the
     * RemovableStorage fallback.
     */
    public static String[] getRemovableStoragePaths(Context context) {
        String[] gotRemovableStoragePath = null;
        LinkedList<String> voldPath = null;
        final String TAG = "MountsHelper";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            gotRemovableStoragePath = getExternalFilesDirPaths(context, Build.VERSION.SDK_INT);
        } else {
            // parse vold.ftab first
            if (Build.MODEL != null && Build.MODEL.startsWith("GT-I95")
                    && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "Ingore /etc/vold.fstab for device " + Build.MANUFACTURER
                            + " " + Build.MODEL);
                }
            } else {
                voldPath = readVoldFstabMounts();
            }

            if (voldPath != null && voldPath.size() > 0) {
                // check if paths in vold.ftab are removable devices using
                // RemovableStorage
                String[] allMounts = RemovableStorage.getRemovableMounts(false);

                // Drops vold entries that do not exactly match a RemovableStorage mount. The index
                // only advances when an entry stays, because remove shifts the next entry into
                // slot i.
                for (int i = 0; i < voldPath.size();) {
                    String entry = voldPath.get(i);

                    int j = 0;
                    for (; j < allMounts.length; j++) {
                        if (entry.compareTo(allMounts[j]) == 0) {
                            break;
                        }
                    }

                    if (j >= allMounts.length) {
                        voldPath.remove(i);
                    } else {
                        i++;
                    }
                }

                // A set keeps the external storage directory and the vold paths free of
                // duplicates.
                Set<String> sdcardPaths = new HashSet<String>();

                // check if we can get any removable device from API
                final File file = Environment.getExternalStorageDirectory();
                if (file != null) {
                    String path = file.getAbsolutePath();
                    if (!TextUtils.isEmpty(path)) {
                        sdcardPaths.add(path);
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "got removable device path from API = " + path);
                        }
                    }
                }

                // add to final result
                if (voldPath != null && voldPath.size() > 0) {
                    Iterator<String> iterator = voldPath.iterator();
                    while (iterator.hasNext()) {
                        final String fsMount = iterator.next();
                        final File externalStorage = new File(fsMount);
                        sdcardPaths.add(externalStorage.getAbsolutePath());
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "removable device path from mounts = "
                                    + externalStorage.getPath() + " absolute path = "
                                    + externalStorage.getAbsolutePath());
                        }
                    }

                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                        LogFacade.debug(TAG, "got removable device number : " + sdcardPaths.size());
                    }
                } else {
                    LogFacade.debug(TAG, "no mounted removable device found by mounts");
                }
                gotRemovableStoragePath = sdcardPaths.toArray(new String[sdcardPaths.size()]);
            } else {
                LogFacade.debug(TAG, "vold.ftab not exist.");
                // fall back to another solution
                gotRemovableStoragePath = RemovableStorage.getRemovableMounts(true);
            }
        }
        return gotRemovableStoragePath;
    }

    /**
     * Cuts each app-specific external files directory at "/Android/data" to get its volume root;
     * for example, "/storage/sdcard1/Android/data/<pkg>/files" gives "/storage/sdcard1". It also
     * adds the primary external storage directory. Null entries, paths without that segment and
     * empty roots are skipped. Returns null for a null context, an older SDK or an empty result.
     */
    private static String[] getExternalFilesDirPaths(Context context, int SdkVersion) {
        final String TAG = "MountsHelper";
        if ((context != null) && (SdkVersion >= Build.VERSION_CODES.KITKAT)) {
            File[] dirs = context.getExternalFilesDirs(null);
            Set<String> result = new HashSet<String>(2);
            if ((dirs != null) && (dirs.length > 0)) {

                for (File file : dirs) {
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        int nIndexAndroid = path.indexOf("/Android/data");
                        if (nIndexAndroid >= 0) {
                            String mountpath = path.substring(0, nIndexAndroid);
                            if (!TextUtils.isEmpty(mountpath) && result.add(mountpath)) {
                                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                                    LogFacade.debug(TAG, "found removable device by"
                                            + " getExternalFilesDirs(): " + mountpath);
                                }
                            }
                        }
                    }
                }
            }
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                String foundPath = file.getAbsolutePath();
                if (!TextUtils.isEmpty(foundPath) && result.add(foundPath)) {
                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                        LogFacade.debug(TAG, "found removable device by"
                                + " getExternalStorageDirectory() : " + foundPath);
                    }
                }
            }
            if (result.size() > 0) {
                String[] sdcardMounts = result.toArray(new String[result.size()]);
                return sdcardMounts;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty input, but an empty array when no path survives.
     */
    public static String[] filterValidStoragePaths(String[] dirPaths) {
        final String TAG = "MountsHelper";

        if(dirPaths == null || dirPaths.length == 0) {
            return null;
        }

        ArrayList<String> _dirPaths = new ArrayList<String>();

        // Step 1 records whether any path starts with the legacy emulated prefix. If one does, the
        // prefix itself is put into the result once, whatever the full matching path was.
        boolean hasMCapable = false;
        // 1. check if it has /storage/emulated/legacy device
        for (String src : dirPaths) {
            if(src.startsWith("/storage/emulated/legacy")) {
                hasMCapable = true;
                _dirPaths.add("/storage/emulated/legacy");
                break;
            }
        }

        // 2. take care of /storage/emulated/0
        for (String src : dirPaths) {
           // Step 2 keeps a path only when JniHelper can stat it and its type is not 6, which the
           // code logs as a link. When step 1 found a legacy path, anything under
           // "/storage/emulated/" is dropped here, the legacy path included, since the prefix
           // added in step 1 stands in for it. Example: the legacy path, "/storage/emulated/0" and
           // "/storage/sdcard1" become the legacy prefix plus "/storage/sdcard1", provided that
           // path stats as a non-link.
           FileStat localFileState = JniHelper.getFileStat(src);
           if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "src : " + src);
           }
           if (localFileState == null) {
            LogFacade.debug(TAG, "localFileState is null!");
           } else {
            if (localFileState.getType() == 6) {
             if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
              LogFacade.debug(TAG, src + " is a link");
             }
            } else if (!hasMCapable
                    || (!src.startsWith("/storage/emulated/") && !src
                            .startsWith("/storage/emulated/legacy"))) {
             if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
              LogFacade.debug(TAG, src + " is a valid device!");
             }
             _dirPaths.add(src);

            } else {
             if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
              LogFacade.debug(TAG, src + " is not a valid device");
             }
           }
          }
        }
        return _dirPaths.toArray(new String[_dirPaths.size()]);
    }
}
