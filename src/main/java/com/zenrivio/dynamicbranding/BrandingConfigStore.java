/*
 * Keeps branding settings in a preferences-backed store named "branding.cfg". Its static helpers
 * look that store up through a new StorageManagerDelegate on each call, so callers need only a
 * Context and never hold an instance. On upgrade it first copies values from the legacy config and
 * policy stores, and only then runs the base upgrade.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

final class BrandingConfigStore extends PrefsStorage {

    public BrandingConfigStore(Context context) {
        super(context, "branding.cfg");
    }

    final static int getInt(Context context, String key, int defaultValue) {
        // Each helper fetches the item by its store name and casts it to Storage, so it reads the
        // same data a BrandingConfigStore instance writes.
        return ((Storage) new StorageManagerDelegate(context).getItem("branding.cfg")).getInt(key, defaultValue);
    }

    final static String getString(Context context, String key, String defaultValue) {
        return ((Storage) new StorageManagerDelegate(context).getItem("branding.cfg")).getString(key, defaultValue);
    }

    final static void clearConfig(Context context) {
        ((Storage) new StorageManagerDelegate(context).getItem("branding.cfg")).clear();
    }

    final static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return ((Storage) new StorageManagerDelegate(context).getItem("branding.cfg")).getBoolean(key, defaultValue);
    }

    /**
     * Writes through commit(), so the value is saved before this method returns.
     */
    final static void setString(Context context, String key, String value) {
        ((Storage) new StorageManagerDelegate(context).getItem("branding.cfg")).edit().putString(key, value).commit();
    }

    @Override
    public void onUpgrade(int version, int oldVersion) {
        // Legacy values are copied in before the base class upgrade runs.
        migrateLegacySettings();
        super.onUpgrade(version, oldVersion);
    }

    /**
     * Copies branding values from the legacy config and policy stores when they are not yet set here.
     */
    @SuppressWarnings("deprecation")
    private final void migrateLegacySettings() {
        // Every migrated value goes into this one editor, which is committed once at the end.
        Storage.Editor configEditor = edit();
        // Only keys missing here are filled, so values already set are never overwritten, and null
        // or empty legacy values are skipped.
        if (!contains("branding_url")) {
            String url = ((Storage) new StorageManagerDelegate(getContext()).getItem("legacy.config_manager")).getString("BRANDING_URL", null);
            if (!TextUtils.isEmpty(url)) {
                configEditor.putString("branding_url", url);
            }
        }
        if (!contains("secondary_url")) {
            String url = ((Storage) new StorageManagerDelegate(getContext()).getItem("legacy.config_manager")).getString("RESOURCE_LOADING_URL", null);
            if (!TextUtils.isEmpty(url)) {
                configEditor.putString("secondary_url", url);
            }
        }
        if (!contains("force_branding")) {
            String forceBrandingStr = ((Storage) new StorageManagerDelegate(getContext()).getItem("legacy.config_manager")).getString("FORCE_BRANDING", null);
            if (!TextUtils.isEmpty(forceBrandingStr)) {
                // parseBoolean gives true only for "true" in any case, so non-empty text such as
                // "yes" is stored as false.
                configEditor.putBoolean("force_branding", Boolean.parseBoolean(forceBrandingStr));
            }
        }
        // Marks content as "upgraded" only when no content version is set and the legacy policy
        // store has Activated set to true.
        if (TextUtils.isEmpty(getString("content_version", null))
                && ((Storage) new StorageManagerDelegate(getContext()).getItem("legacy.policy_manager")).getBoolean("Activated", false) == true) {
            configEditor.putString("content_version", "upgraded");
        }
        configEditor.commit();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

}
