/*
 * Keeps one environment string either in a file named env.cfg under the app's files directory or
 * in the manifest meta-data under the key "env", with CspConfig.envConfigEnabled choosing which.
 * initEnvFile only creates an empty file when none exists, while writeEnvFile replaces the content
 * when asked to overwrite or when the file is missing. getEnv reads back from the selected source:
 * the file's lines are each trimmed and joined with no separator. A missing or unreadable source
 * gives an empty string, but a null context gives null from getEnv.
 */
package com.zenrivio.csp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.common.log.LogRouter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * The Class EnvUtils.
 */
public class EnvUtils {

    /**
     * Inits the env file.
     *
     * @param context
     *            the context
     */
    public static void initEnvFile(Context context) {
        // With no context the files directory cannot be located, so nothing is written.
        if (context == null) {
            return;
        }
        if (isEnvFileEnabled()) {
            // Passing overwrite as false keeps an existing env.cfg untouched; only a missing file
            // is created, with empty content.
            writeEnvFile(context, "", false);
        }
    }

    /**
     * Write env file.
     *
     * @param context
     *            the context
     * @param env
     *            the env
     * @param overwrite
     *            the overwrite
     */
    public static void writeEnvFile(Context context, String env, boolean overwrite) {
        if (context == null) {
            return;
        }
        String path = context.getFilesDir().toString();
        File dirFile = new File(path);
        // The directory is created when absent so the FileOutputStream below can open the file
        // inside it.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File envFile = new File(dirFile, "env.cfg");
        // Writes only when the file is absent or overwrite is true; for example, an existing file
        // with overwrite false keeps its content.
        if (!FileUtils.fileExists(context, envFile) || overwrite) {
            try {
                // The append flag false truncates any earlier content, and the text is encoded as
                // UTF-8.
                Writer writer = new OutputStreamWriter(
                        new FileOutputStream(dirFile + File.separator + "env.cfg", false), "UTF-8");
                // A null env still produces a file, with empty content.
                if (env != null) {
                    writer.write(env);
                } else {
                    writer.write("");
                }
                writer.flush();
                writer.close();
            } catch (UnsupportedEncodingException e) {
                // Every failure is only logged, and the caller gets no return value to tell it
                // apart from success.
                LogRouter.error("EnvUtils", e.getMessage());
            } catch (FileNotFoundException e) {
                LogRouter.error("EnvUtils", e.getMessage());
            } catch (IOException e) {
                LogRouter.error("EnvUtils", e.getMessage());
            }
        }
    }

    /**
     * Checks if is env file enabled.
     *
     * @return true, if is env file enabled
     */
    public static boolean isEnvFileEnabled() {
        // The flag is shared static state, so changing it at runtime moves both initEnvFile and
        // getEnv to the other source.
        return CspConfig.envConfigEnabled;
    }

    /**
     * Gets the env.
     *
     * @param context
     *            the context
     * @return the env
     */
    public static String getEnv(Context context) {
        // Unlike the other failure paths, which give an empty string, a null context gives null.
        if (context == null) {
            return null;
        }
        if (isEnvFileEnabled()) {
            return readEnvFile(context);
        } else {
            return readEnvMetaData(context);
        }
    }

    /**
     * Read env file.
     *
     * @param context
     *            the context
     * @return the string
     */
    private static String readEnvFile(Context context) {
        String path = context.getFilesDir().toString();
        File dirFile = new File(path);
        if (dirFile.exists()) {
            File envFile = new File(dirFile, "env.cfg");
            if (FileUtils.fileExists(context, envFile)) {
                BufferedReader in = null;
                String line;
                StringBuilder buffer = new StringBuilder();
                try {
                    in = new BufferedReader(new FileReader(envFile));
                    while ((line = in.readLine()) != null) {
                        // Lines are trimmed and concatenated with no separator; for example, lines
                        // " a " and "b" yield "ab".
                        buffer.append(line.trim());
                    }
                    in.close();
                    String out = buffer.toString().trim();
                    return out == null ? "" : out;
                } catch (IOException e) {
                    LogRouter.error("EnvUtils", e.getMessage());
                }
            }
        }
        // A missing directory or file, or a read error, ends here with an empty string.
        return "";
    }

    /**
     * Read env meta data.
     *
     * @param context
     *            the context
     * @return the string
     */
    private static String readEnvMetaData(Context context) {
        String metaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // If the app has no meta-data bundle, aBundle is null and the NullPointerException
            // below is caught, leaving metaData null.
            metaData = aBundle.getString("env");
        } catch (PackageManager.NameNotFoundException e) {
            LogRouter.error("EnvUtils", "Failed to load env meta-data, NameNotFoundException");
        } catch (NullPointerException e) {
            LogRouter.error("EnvUtils", "Failed to load env meta-data, NullPointerException");
        }
        // An absent key or a failed lookup both become an empty string.
        if (metaData == null) {
            return "";
        }
        return metaData;
    }

}
