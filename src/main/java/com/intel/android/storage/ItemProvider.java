package com.intel.android.storage;

import android.content.Context;

import java.util.Collection;

/**
 * Supplies several items at once. StorageManager registers each one under its getName.
 */
public interface ItemProvider {
    Collection<StorageItem> getItems(Context context);
}
