/*
 * A process-wide singleton that reads ASF feature flags from the storage named by
 * AsfSettingsStorage.ASF_SETTINGS_STORAGE_NAME. Each getter reads one boolean key with its default
 * from AsfSettingsStorage and logs the result. The storage is looked up once, when the singleton
 * is created, and the same object serves every later call.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public class AsfConfig {
    private static final String TAG = "AsfConfig";

    /**
     * Created lazily under the static lock by getInstance and never replaced afterwards.
     */
    private static AsfConfig instance = null;
    private static Object lock = new Object();

    private Context context = null;
    private PrefsStorage storage = null;

    private AsfConfig(Context context) {

        LogFacade.debug(TAG, "AsfConfig");
        this.context = context.getApplicationContext();
        // The item registered under this name is cast to PrefsStorage, the class
        // AsfSettingsStorage extends.
        this.storage = (PrefsStorage) new StorageManagerDelegate(this.context)
                .getItem(AsfSettingsStorage.ASF_SETTINGS_STORAGE_NAME);
    }

    /**
     * Only the first successful call needs a non-null context. A null context before creation
     * returns null, and after creation the argument is ignored.
     */
    public static AsfConfig getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                if (context != null) {
                    instance = new AsfConfig(context);
                } else {
                    return null;
                }
            }
        }
        return instance;
    }

    /**
     * A null listener is ignored.
     */
    public void addChangeListener(Storage.Listener listener) {
        if (listener != null) {
            this.storage.addListener(listener);
        }
    }

    /**
     * Falls back to ASF_ENABLED_DEFAULT_SETTING, which is true, when the key has never been
     * written.
     */
    public boolean isAsfEnabled() {
        boolean enabled = this.storage
                .getBoolean(AsfSettingsStorage.ASF_ENABLED_SETTING_NAME,
                        AsfSettingsStorage.ASF_ENABLED_DEFAULT_SETTING);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "isAsfEnabled: " + enabled);
        }
        return enabled;
    }

    /**
     * Reads the file on-access scan flag, which AsfFileChangeMonitorProvider.isEnabled requires
     * together with isAsfEnabled.
     */
    public boolean isAsfOasEnabled() {
        boolean enabled = this.storage
                .getBoolean(AsfSettingsStorage.WSSVC_OAS_SETTING_NAME,
                        AsfSettingsStorage.WSSVC_OAS_DEFAULT_SETTING);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "isAsfOasEnabled: " + enabled);
        }
        return enabled;
    }

    public boolean isAsfPreinstallEnabled() {
        boolean enabled = this.storage
                .getBoolean(AsfSettingsStorage.PREINSTALL_SCAN_SETTING_NAME,
                        AsfSettingsStorage.PREINSTALL_SCAN_DEFAULT_SETTING);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "isAsfPreinstallEnabled: " + enabled);
        }
        return enabled;
    }

    public boolean isAsfDeviceControlEnabled() {
        boolean enabled = this.storage
                .getBoolean(AsfSettingsStorage.DEVICE_CONTROL_SETTING_NAME,
                        AsfSettingsStorage.DEVICE_CONTROL_DEFAULT_SETTING);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "isAsfDeviceControlEnabled: " + enabled);
        }
        return enabled;
    }

    public boolean isAsfDeviceControlSysAppEnabled() {
        boolean enabled = storage
                .getBoolean(AsfSettingsStorage.DEVICE_CONTROL_SYS_APP_SETTING_NAME,
                        AsfSettingsStorage.DEVICE_CONTROL_SYS_APP_DEFAULT_SETTING);
        LogFacade.debug(TAG, "isAsfDeviceControlSysAppEnabled: " + enabled);
        return enabled;
    }

    /**
     * Delegates to the storage's clear; nothing is written.
     */
    public void save() {
        this.storage.clear();
    }
}
