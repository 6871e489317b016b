package com.intel.android.storage;

/**
 * StorageManager answers unknown names with a new PrefsStorage rather than null.
 */
public interface ItemLookup {
    StorageItem getItem(String name);
}
