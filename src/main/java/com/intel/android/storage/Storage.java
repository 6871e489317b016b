/*
 * Contract for a named key-value store with typed reads, a chained editor whose changes take
 * effect on commit, and listeners notified by key.
 */
package com.intel.android.storage;

import android.annotation.TargetApi;

import java.util.Set;

public interface Storage extends StorageItem {
    public static interface Listener {
        void onChanged(Storage storage, String key);
    }

    public static interface Editor {
        Editor clear();

        Editor remove(String key);

        @TargetApi(11)
        Editor putStringSet(String key, Set<String> values);

        Editor putLong(String key, long value);

        Editor putInt(String key, int value);

        Editor putString(String key, String value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        boolean commit();

        /**
         * Returns the storage this editor writes to, so callers can read current values while
         * editing.
         */
        Storage getStorage();
    }

    String getString(String key, String defValue);

    long getLong(String key, long defValue);

    int getInt(String key, int defValue);

    boolean getBoolean(String key, boolean defValue);

    boolean contains(String key);

    Editor edit();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
