/*
 * Small wrappers over java.io.File that reject null or empty arguments with a LogRouter error
 * instead of throwing.
 */
package com.zenrivio.csp.util;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;

import java.io.File;

public class FileUtils {

    public static File renameFile(String oldPath, String newPath) {
        if (oldPath == null || oldPath.isEmpty() || newPath == null || newPath.isEmpty()) {
            LogRouter.error("FileUtils", "renameFile fails - invalid arguments ");
            return null;
        }
        File oldFile = new File(oldPath);
        // The File returned still names oldPath, both when the rename succeeds and when it fails;
        // only the log shows a failure.
        boolean flag = oldFile.renameTo(new File(newPath));
        if (!flag) {
            LogRouter.error("FileUtils", "renameFile fails rename to " + newPath);
        }
        return oldFile;
    }

    public static boolean fileExists(Context context, File file) {
        // The context is only checked for null and plays no other part in the check.
        if (context == null || file == null) {
            LogRouter.error("FileUtils", "isFileExist fails - invalid parameters");
            return false;
        }
        return file.exists();
    }

    public static boolean deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            LogRouter.error("FileUtils", "deleteFile fails - invalid arguments ");
            return false;
        }
        File file = new File(filePath);
        // Returns false when the file does not exist or cannot be deleted.
        return file.delete();
    }
}
