/*
 * Common surface for managed storage items: a name, an upgrade hook and clearing.
 */
package com.intel.android.storage;

public interface StorageItem {
    String getName();

    void onUpgrade(int oldVerion, int newVersion);

    boolean isEmpty();

    void clear();
}
