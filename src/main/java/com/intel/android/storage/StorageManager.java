/*
 * Service that registers storage items by name as children are added, runs their upgrade hooks
 * when the app version code changes, and clears them on reset. initialize3 compares the version
 * saved in the "dft_cfg" preferences with the package version code, so items must be added before
 * it runs to receive onUpgrade. A lookup for an unknown name logs a warning and returns a new
 * PrefsStorage of that name instead of null.
 */
package com.intel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;

import java.util.HashMap;

public class StorageManager extends BaseService implements Inflater.Callback<Object>, ItemLookup {
    private final HashMap<String, StorageItem> items = new HashMap<String, StorageItem>();

    public StorageManager(Context context) {
        super(context);
    }

    @Override
    public void initialize3() {
        try {
            final SharedPreferences prefs = getContext().getSharedPreferences("dft_cfg", Context.MODE_PRIVATE);
            // This is 0 on first run, so a fresh install also triggers onUpgrade with an old
            // version of 0.
            final int lastVersion = prefs.getInt("storage_ver", 0);
            final int currentVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            if (lastVersion != currentVersion) {
                if (LogFacade.isLoggable("StorageManagerImpl", Log.DEBUG)) {
                    LogFacade.debug("StorageManagerImpl", "upgrade from "+lastVersion+" to "+currentVersion);
                }
                for (StorageItem item : items.values()) {
                    item.onUpgrade(lastVersion, currentVersion);
                }
                // The version is saved only after every item has upgraded; an exception skips the
                // save, so the upgrade runs again on the next start.
                prefs.edit().putInt("storage_ver", currentVersion).commit();
            }
        } catch (Exception e) {
            LogFacade.info("StorageManagerImpl", "initialize()", e);
        }
        super.initialize3();
    }

    @Override
    public StorageItem getItem(String name) {
        checkInitialized();
        StorageItem item = items.get(name);
        if (item == null) {
            if (LogFacade.isLoggable("StorageManagerImpl", Log.WARN)) {
                LogFacade.info("StorageManagerImpl", "Returning dummy storage(" + name + ")", new Throwable("Stacks"));
            }
            // The fallback is not stored in items, so each call creates a new instance and reset
            // never clears it.
            item = new PrefsStorage(getContext(), name);
        }
        return item;
    }

    @Override
    public String getName2() {
        return "isec.storage";
    }

    @Override
    public void addChild(Object item) {
        if (item instanceof ItemProvider) {
            for (StorageItem i : ((ItemProvider) item).getItems(getContext())) {
                // A later item with the same name replaces the earlier one.
                items.put(i.getName(), i);
            }
        } else if (item instanceof StorageItem) {
            final StorageItem i = (StorageItem) item;
            items.put(i.getName(), i);
        } else {
            if (LogFacade.isLoggable("StorageManagerImpl", Log.WARN)) {
                LogFacade.warn("StorageManagerImpl", "addItem() doesn't support " + item.getClass());
            }
        }
    }

    @Override
    public void reset() {
        // Clearing dft_cfg drops the saved version, so the next initialize3 runs every upgrade
        // hook again from 0.
        getContext().getSharedPreferences("dft_cfg", Context.MODE_PRIVATE).edit().clear().commit();
        for (StorageItem item : items.values()) {
            if (!item.isEmpty()) {
                item.clear();
            }
        }
    }

    @Override
    public void onInflateFinished() {
    }
}
