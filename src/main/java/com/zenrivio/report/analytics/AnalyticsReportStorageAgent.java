/*
 * Supplies the storage items for the analytics report package: a single AnalyticsConfigMigrator,
 * created fresh on each getItems call with the context passed in.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.ItemProvider;
import com.intel.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AnalyticsReportStorageAgent
        implements ItemProvider {

    /**
     * Both arguments are ignored; the context used comes from getItems instead.
     */
    public AnalyticsReportStorageAgent(Context context, AttributeSet attrs) { }

    /* (non-Javadoc)
     * @see com.intel.android.storage.ItemProvider#getItems(android.content.Context)
     */
    @Override
    public Collection getItems(Context context) {
        return createStorages(context);
    }

    public List<StorageItem> createStorages(Context context) {
        List<StorageItem> storages = new ArrayList<StorageItem>(1);
        storages.add(new AnalyticsConfigMigrator(context));
        return storages;
    }
}
