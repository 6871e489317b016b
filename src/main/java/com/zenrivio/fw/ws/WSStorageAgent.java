/*
 * Supplies six storage items: the legacy config storage, four providers and the config store. Each
 * call builds new instances with the given context and returns them in a new list, in the order
 * they are added.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;

public class WSStorageAgent implements ItemProvider {

    public WSStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getItems(Context context) {
        Collection<StorageItem> items = new ArrayList<StorageItem>(5);
        items.add(new LegacyConfigStorage(context));
        items.add(new LegacyPolicyProvider(context));
        items.add(new DeviceProvider(context));
        items.add(new ProductProvider(context));
        items.add(new UserProvider(context));
        items.add(new WsConfigStore(context));

        return items;
    }

}
