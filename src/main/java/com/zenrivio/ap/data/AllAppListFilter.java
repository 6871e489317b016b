/*
 * Loads every app from AppPrivacyManager into the inherited list under the shared lock, and
 * filters it by keyword through AppDataFilter.doFilter. loadData should run before filter. It
 * returns -1 when there is no context and 0 otherwise.
 */
package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;

/**
 * Filter over the list of all apps.
 */
public final class AllAppListFilter extends AppDataFilter
{
    private Context context;

    /**
     * Instantiates a new app list filter.
     * 
     * @param context
     * the context
     */
    public AllAppListFilter(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public int loadData()
    {
        if (context == null) {
            return -1;
        }

        LogFacade.debug("AllAppListFilter", "loadData +++");

        synchronized (lock) {
            if (allData != null) {
                allData.clear();
            }

			AppPrivacyManager.getInstance(context)
					.getAllApps2(allData);
            // The unfiltered view is the very same list object as allData, not a copy.
            filteredData = allData;
        }

        LogFacade.debug("AllAppListFilter", "loadData ---");

        return 0;
    }

    public void filter(String keywords) {
        doFilter(keywords);
    }
}
