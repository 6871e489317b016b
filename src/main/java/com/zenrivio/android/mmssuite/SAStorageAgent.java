/*
 * Keeps one process-wide SAStorage named "sa.settings", created on first request, and offers it to
 * the storage framework as its only item.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public class SAStorageAgent implements ItemProvider {

    /**
     * The constructor keeps nothing, because all state is static.
     */
    public SAStorageAgent(Context context, AttributeSet attrs) {
    }

    /** Web protection settings storage. */
    private static SAStorage settingsStorage = null;

    /**
     * Retrieve the web protection settings storage, creating it on first use.
     *
     * @param context
     *            the context.
     */
    public static final synchronized SAStorage
    getSettingsStorage(Context context) {
        // Because the method is synchronized, only one instance is created; the first caller's
        // context is the one used to build it.
        if (settingsStorage == null) {
            settingsStorage = new SAStorage(context,
                    "sa.settings");
        }

        return settingsStorage;
    }

    @Override
    public Collection<StorageItem> getItems(Context context)
    {
        Collection<StorageItem> items = new LinkedList<StorageItem>();
        // The returned list holds exactly this one storage.
        items.add(getSettingsStorage(context));
        return items;
    }
}
