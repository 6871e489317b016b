/*
 * Supplies the storage framework with the OOBE config store: each getItems call returns a
 * one-element list holding a new OobeConfigStore over "oobe.cfg".
 */
package com.zenrivio.oobe.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class OOBEStorageAgent implements ItemProvider{

    private Context context = null;
	public OOBEStorageAgent(Context c, AttributeSet attrs)
	{
		context = c.getApplicationContext();
	}
	@Override
	public Collection<StorageItem> getItems(Context c) {
		final List<StorageItem> list = new ArrayList<StorageItem>(1);
		
		list.add(new OobeConfigStore(context));
		
		
		return list;
	}
	
}
