/*
 * Finds the storage service once and caches it in a static field for later instances. When no
 * service is found, lookups fall back to new PrefsStorage instances built from the application
 * context.
 */
package com.intel.android.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public final class StorageManagerDelegate implements ItemLookup {
    private static volatile ItemLookup sInstance = null;
    /**
     * Copies the cached service at construction, so the service search runs only until one
     * instance has found it.
     */
    private ItemLookup lookup = sInstance;
    private Context appContext;

    public StorageManagerDelegate(Context context) {
        if (lookup == null) {
            lookup = (ItemLookup) ServiceManager.getInstance(context).findService("isec.storage");
            if (lookup != null) {
                sInstance = lookup;
            } else {
                LogFacade.warn("StorageManagerDelegate", "Implementation not found.");
                // Kept only for the fallback path, which needs a context.
                appContext = context.getApplicationContext();
            }
        }
    }

    @Override
    public StorageItem getItem(String name) {
        final StorageItem item;
        if (lookup != null) {
            item = lookup.getItem(name);
        } else {
            if (LogFacade.isLoggable("StorageManagerDelegate", Log.WARN)) {
                LogFacade.warn("StorageManagerDelegate", "Returng dummy storage(" + name + ")");
            }
            item = new PrefsStorage(appContext, name);
        }
        return item;
    }
}
