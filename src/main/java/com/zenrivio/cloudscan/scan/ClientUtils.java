package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.intel.android.logging.LogFacade;

import java.util.UUID;

/**
 * This class provide all of the platform dependencies.
 * 
 */
public class ClientUtils {

    /**
     * Gets the client platform name.
     * 
     * @return OS name
     */
    public static String getOsName() {
        return "Android";
    }

    /**
     * Gets the client platform version string.
     * 
     * @return OS version string
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the client name string
     * 
     * @param context
     *            Application context
     * @return client name
     */
    public static String getClientName(Context context) {
        return context.getPackageName();
    }

    /**
     * Gets the client version string
     * 
     * @param context
     *            Application context
     * @return formatted application version string
     */
    public static String getClientVersion(Context context) {
        String ret;

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Returns "?" if the package is not found. versionName can be null when the package
            // declares none.
            ret = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ret = "?";
            LogFacade.verbose("ClientUtils", "Package name not found", e);
        }
        return ret;
    }

    /**
     * Gets the client UUID string
     * 
     * @param context
     *            Application context
     * @return formatted application UUID string
     */
    public static String getUuid(Context context) {
        boolean fromPersistentStorage = false;
        SharedPreferences prefs = context.getSharedPreferences("CloudClientIdentifier",
                Context.MODE_PRIVATE);
        // A stored value takes precedence, so the id stays the same across calls.
        String uuid = prefs.getString("uuid", null);

        if (uuid != null) {
            fromPersistentStorage = true;
        } else {
            uuid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        // Generate a device ID if the Android ID is not present or is the
        // rejected fixed value
        if ((uuid == null)
                || ((uuid != null) && (uuid.contains("9774d56d682e549c")))) {
            uuid = UUID.randomUUID().toString();
        }

        // Save for later retrieval
        if (!fromPersistentStorage) {
            // Only a value not read from preferences is saved, so the first computed id is reused
            // afterwards. This holds whether that id was ANDROID_ID or random. commit writes
            // synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuid);
            editor.commit();
        }
        return uuid;
    }

    static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Checks only the network type, not isConnected as isNetworkConnected does.
        return (info != null && ConnectivityManager.TYPE_WIFI == info.getType());
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return (info != null && info.isConnected());
    }
}
