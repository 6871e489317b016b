/*
 * A preference storage named "asf.storage" that holds the ASF feature flags and their default
 * values. When the storage framework upgrades it, onUpgrade copies matching flags from the
 * "legacy.config.manager" storage, but only for keys this storage does not yet hold.
 */
package com.zenrivio.asf.storage;

import android.content.Context;

import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public class AsfSettingsStorage extends PrefsStorage {

    /**
     * AsfConfig uses this same name to look up the instance that AsfStorageAgent registers.
     */
    public static final String ASF_SETTINGS_STORAGE_NAME = "asf.storage";

    public static final String ASF_ENABLED_SETTING_NAME = "asf_enabled";
    public static final String WSSVC_OAS_SETTING_NAME = "asf_oas_file_enabled";
    public static final String PREINSTALL_SCAN_SETTING_NAME = "asf_preinstall_scan_enabled";
    public static final String DEVICE_CONTROL_SETTING_NAME = "asf_device_control_enabled";
    public static final String DEVICE_CONTROL_SYS_APP_SETTING_NAME = "asf_device_control_sys_app";

    /**
     * Every flag defaults to true, so a fresh install has all ASF features on until a value is
     * stored.
     */
    public static final boolean ASF_ENABLED_DEFAULT_SETTING = true;
    public static final boolean WSSVC_OAS_DEFAULT_SETTING = true;
    public static final boolean PREINSTALL_SCAN_DEFAULT_SETTING = true;
    public static final boolean DEVICE_CONTROL_DEFAULT_SETTING = true;
    public static final boolean DEVICE_CONTROL_SYS_APP_DEFAULT_SETTING = true;

    public AsfSettingsStorage(Context context) {
        super(context, ASF_SETTINGS_STORAGE_NAME);
    }

    // Copies the legacy ASF flags into this storage where they are not set yet.
    private void migrateLegacySettings() {
        // The legacy keys ASF_ENABLED, ASF_FILE_SCAN_ENABLED and ASF_PACKAGE_SCAN_ENABLED map to
        // the first three settings. A value is copied only if it is missing here and present
        // there, so a value already stored here is never overwritten. The two device control
        // settings have no legacy counterpart.
        Storage.Editor editor = edit();
        StorageManagerDelegate manager = new StorageManagerDelegate(
                getContext());
        Storage cfgStorage = (Storage) manager
                .getItem("legacy.config.manager");
        // Without the legacy storage nothing is copied, but commit below still runs on the empty
        // editor.
        if (cfgStorage != null) {
            if (!contains(ASF_ENABLED_SETTING_NAME)
                    && cfgStorage.contains("ASF_ENABLED")) {
                editor.putBoolean(ASF_ENABLED_SETTING_NAME,
                        cfgStorage.getBoolean("ASF_ENABLED",
                                ASF_ENABLED_DEFAULT_SETTING));
            }
            if (!contains(WSSVC_OAS_SETTING_NAME)
                    && cfgStorage.contains("ASF_FILE_SCAN_ENABLED")) {
                editor.putBoolean(WSSVC_OAS_SETTING_NAME,
                        cfgStorage.getBoolean("ASF_FILE_SCAN_ENABLED",
                                WSSVC_OAS_DEFAULT_SETTING));
            }
            if (!contains(PREINSTALL_SCAN_SETTING_NAME)
                    && cfgStorage.contains("ASF_PACKAGE_SCAN_ENABLED")) {
                editor.putBoolean(PREINSTALL_SCAN_SETTING_NAME,
                        cfgStorage.getBoolean("ASF_PACKAGE_SCAN_ENABLED",
                                PREINSTALL_SCAN_DEFAULT_SETTING));
            }
        }
        editor.commit();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Migration runs before the superclass's own upgrade handling.
        migrateLegacySettings();
        super.onUpgrade(oldVersion, newVersion);
    }
}
