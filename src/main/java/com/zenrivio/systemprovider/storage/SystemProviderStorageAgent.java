/*
 * Storage item provider that supplies a ProviderStorage item, named "sys.provider.storage", on
 * request.
 */
package com.zenrivio.systemprovider.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SystemProviderStorageAgent implements ItemProvider {
	/**
	 * Both arguments are ignored.
	 */
	public SystemProviderStorageAgent(Context paramContext, AttributeSet paramAttributeSet){}

	@Override
	public Collection<StorageItem> getItems(Context context) {
		// Each call builds a new list holding one fresh ProviderStorage.
		List<StorageItem> items = new ArrayList<StorageItem>(1);
		items.add(new ProviderStorage(context));
		return items;
	}	
}
