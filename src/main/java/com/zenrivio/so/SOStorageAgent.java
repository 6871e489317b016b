/*
 * Registers exactly one storage item, an SOConfig with the id com.zenrivio.so.cfg, which
 * SOConfig's static helpers fetch and cast.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public final class SOStorageAgent implements ItemProvider {
    /**
     * Constructs <code>SOStorageAgent</code> instance.
     * @param context the Android context
     * @param attrs the attribute set
     */
    public SOStorageAgent(Context context, AttributeSet attrs) {
        
    }
    
    @Override
    public Collection<StorageItem> getItems(Context context) {
        Collection<StorageItem> storageItems = new LinkedList<StorageItem>();
        // This id must stay equal to the one SOConfig.getInt and reset pass to getItem.
        storageItems.add(new SOConfig(context, "com.zenrivio.so.cfg"));
        return storageItems;
    }
}
