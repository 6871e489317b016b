/*
 * Supplies the storage framework with one new AsfSettingsStorage each time items are requested.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AsfStorageAgent implements ItemProvider {
    public AsfStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection getItems(Context context) {
        return createStorages(context);
    }

    public List<StorageItem> createStorages(Context context) {
        // A new list and a new storage object are built on every call, with nothing cached.
        List<StorageItem> storages = new ArrayList<StorageItem>(1);
        storages.add(new AsfSettingsStorage(context));
        return storages;
    }
}
