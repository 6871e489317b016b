package com.zenrivio.so;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.StorageManagerDelegate;

public final class SOConfig extends PrefsStorage {
    /**
     * Constructs <code>SOConfig</code> instance.
     * @param context the Android context
     * @param identifier storage item id
     */
    public SOConfig(Context context, String identifier) {
        super(context, identifier);
    }

    /**
     * Looks up the store registered as com.zenrivio.so.cfg and casts it, so SOStorageAgent must
     * register an SOConfig under that id.
     */
    public static int getInt(Context context, String key, int defValue) {
        SOConfig config = (SOConfig) new StorageManagerDelegate(
                context).getItem("com.zenrivio.so.cfg");
        int iReturnValue = defValue;
        
        do {
            iReturnValue = config.getInt(key, defValue);
        } while (false);
        
        return iReturnValue;
    }

    /**
     * Uses the same registered store as getInt, so all of its keys are cleared at once.
     */
    public static final void reset(Context context) {
        SOConfig config = (SOConfig) new StorageManagerDelegate(
                context).getItem("com.zenrivio.so.cfg");
        config.clear();
    }
}
