/*
 * A preferences storage named report.analytics that, on a version upgrade, seeds its
 * analytics_enabled flag from the legacy.config_manager storage before the base upgrade runs. The
 * legacy key disables analytics, so a legacy true becomes false here. A missing or empty legacy
 * value leaves the flag unset, so readers fall back to their default.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

final class AnalyticsConfigMigrator
        extends PrefsStorage {

    public AnalyticsConfigMigrator(Context context) {
        super(context, "report.analytics");
    }

    private final void migrateLegacyConfig() {
        // Migration is skipped once the flag exists, so a later upgrade never overwrites a value
        // already stored.
        if (!contains("analytics_enabled")) {
            StorageManagerDelegate sm = new StorageManagerDelegate(getContext());
            Storage ufono_storage = (Storage) sm.getItem("legacy.config_manager");
            Storage.Editor editor = edit();
            Boolean bool = true;

            // The legacy flag disables analytics, so its value is stored inverted.
            String value = ufono_storage.getString("FORECEFULLY_DISABLE_GOOGLE_ANALYTICS", null);
            if (!TextUtils.isEmpty(value)) {
                bool = ufono_storage.getBoolean("FORECEFULLY_DISABLE_GOOGLE_ANALYTICS",
                    (AnalyticsDefaults.ENABLED ? false : true)) ? false : bool;
                editor.putBoolean("analytics_enabled", bool);
            }

            editor.commit();
        }
    }

    /* (non-Javadoc)
     * @see com.intel.android.storage.PrefsStorage#onUpgrade(int, int)
     */
    @Override
    public void onUpgrade(int prevVersion, int curVersion) {
        migrateLegacyConfig();
        super.onUpgrade(prevVersion, curVersion);
    }
}
