/*
 * Storage item provider that supplies a single ShareConfig at the location "share.cfg", the item
 * ShareConfig's static helpers fetch by that name.
 */
package com.zenrivio.share.manager;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public final class ShareStorageAgent implements ItemProvider {

    /**
     * Neither argument is kept.
     */
    public ShareStorageAgent(Context context, AttributeSet attrs) {

    }

    @Override
    public Collection<StorageItem> getItems(Context context) {
        Collection<StorageItem> collection = new LinkedList<StorageItem>();
        collection.add(new ShareConfig(context, "share.cfg"));
        return collection;
    }
}
