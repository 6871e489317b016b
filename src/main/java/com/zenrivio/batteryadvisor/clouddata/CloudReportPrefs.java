/*
 * Preference store named ba.cloud.report. On upgrade it removes the stored addr and key entries
 * and commits that before the base upgrade runs, so readers that default missing keys fall back to
 * their defaults.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;

/**
 * The Class CloudReportPrefs.
 */
public final class CloudReportPrefs extends PrefsStorage {

    /**
     * Instantiates a new cloud report prefs.
     * 
     * @param context the context
     */
    public CloudReportPrefs(Context context) {
        super(context, "ba.cloud.report");
    }


    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        Storage.Editor editor = edit();

        editor.remove("addr");
        editor.remove("key");

        editor.commit();

        super.onUpgrade(oldVersion, newVersion);
    }
}
