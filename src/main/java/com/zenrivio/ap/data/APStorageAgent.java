package com.zenrivio.ap.data;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Supplies the single storage item "com.zenrivio.ap.cfg" that AppConfigStorage's static helpers look
 * up by name.
 */
public final class APStorageAgent implements ItemProvider {
	public APStorageAgent(Context context, AttributeSet attrs) {

	}

	@Override
	public Collection<StorageItem> getItems(Context context) {
		Collection<StorageItem> items = new LinkedList<StorageItem>();
		items.add(new AppConfigStorage(context, "com.zenrivio.ap.cfg"));
		return items;
	}
}
