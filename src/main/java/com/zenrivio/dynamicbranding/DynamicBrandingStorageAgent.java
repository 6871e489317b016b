/*
 * Gives the storage framework the two branding stores, a BrandingPrefs and a BrandingConfigStore,
 * each created new for the given context.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicBrandingStorageAgent implements ItemProvider {

    /**
     * Both arguments are ignored.
     */
    public DynamicBrandingStorageAgent(Context context, AttributeSet attributeSet) {
    }

    @Override
    public Collection<StorageItem> getItems(Context context) {
        // The capacity of 2 matches the two items added.
        List<StorageItem> items = new ArrayList<StorageItem>(2);
        items.add(new BrandingPrefs(context));
        items.add(new BrandingConfigStore(context));
        return items;
    }

}
