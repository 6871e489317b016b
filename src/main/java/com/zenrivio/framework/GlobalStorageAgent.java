/*
 * Provides three preference-backed storage items to the storage framework; getItems builds them
 * anew from the given context on every call, and the constructor's arguments are not used.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Storage provider of shared storage
 */
public class GlobalStorageAgent implements ItemProvider {
    /**
     * Constructor
     * 
     * @param context
     *            Context object
     * @param attrs
     *            Attribute set
     */
    public GlobalStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getItems(Context context) {
        // global.network and global.misc share the private (mode 0) pref.global preferences file,
        // while schedule.settings is built without an explicit preferences object.
        SharedPreferences globalPrefs = context.getSharedPreferences("pref.global", 0);

        List<StorageItem> items = new ArrayList<StorageItem>(3);
        items.add(new PrefsStorage(context, "global.network", globalPrefs));
        items.add(new PrefsStorage(context, "global.misc", globalPrefs));
        items.add(new PrefsStorage(context, "schedule.settings"));

        return items;
    }
}
