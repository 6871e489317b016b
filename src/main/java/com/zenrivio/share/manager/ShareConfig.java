/*
 * Preference-backed settings store for the share feature. Its static helpers each fetch the
 * storage item named "share.cfg" through StorageManagerDelegate, cast it to ShareConfig, and read
 * or write a single key. Reads pass the caller's default through. Writes ignore a null key and
 * commit each value at once, so ShareManager sees the change on its next read.
 */
package com.zenrivio.share.manager;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public final class ShareConfig extends PrefsStorage {

    public ShareConfig(Context context, String location) {
        super(context, location);
    }

    public static long getLong(Context context, String key, long def) {
        // The cast holds only if the item registered under this name is a ShareConfig, as
        // ShareStorageAgent supplies; any other type throws ClassCastException.
        ShareConfig prefs = (ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg");
        return prefs.getLong(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        ShareConfig prefs = (ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg");
        return prefs.getBoolean(key, def);
    }

    public static String getString(Context context, String key, String def) {
        ShareConfig prefs = (ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg");
        return prefs.getString(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // A null key is dropped without writing anything; setLong keeps the same guard.
        if (null != key) {
            ShareConfig prefs = (ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg");
            Storage.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void setLong(Context context, String key, long value) {
        if (null != key) {
            ShareConfig prefs = (ShareConfig) new StorageManagerDelegate(context).getItem("share.cfg");
            Storage.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }
}
