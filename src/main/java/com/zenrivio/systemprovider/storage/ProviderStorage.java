/*
 * Preference storage named "sys.provider.storage", the item StorageConfig looks up; onUpgrade only
 * defers to the base class.
 */
package com.zenrivio.systemprovider.storage;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;

public class ProviderStorage extends PrefsStorage {
    public ProviderStorage(Context context) {
        super(context, "sys.provider.storage");
    }
    @Override
    public void onUpgrade(int oldDataVersion, int newDataVersion) {
        super.onUpgrade(oldDataVersion, newDataVersion);
    }
}
