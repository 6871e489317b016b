/*
 * Exposes ConfigManager through the Storage interface under the name "legacy.config_manager". Each
 * read first tries the key as a Configuration enum constant, then as a raw config-value key. If
 * neither matches, or anything throws, the read returns the caller's default. Writes go through
 * ConfigUpdater, which pushes each change into ConfigManager. Upgrading from version 0 seeds the
 * storage from the attributes stored under the same name.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.util.Log;

import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.BaseEditor;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.ConfigValue;

import java.util.Map;

public class LegacyConfigStorage implements Storage {

    /**
     * The same name serves as the storage name, as the attribute key in writeAll, and as the key
     * other code uses to look this storage up.
     */
    public final static String NAME = "legacy.config_manager";

    private static final String LEGACY_LOG_TAG = "LegacyConfigManager";

    private final Context appContext;

    public LegacyConfigStorage(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty whatever ConfigManager holds; contains and the getters still read
        // ConfigManager.
        return true;
    }

    /**
     * valueOf throws for an unknown name and for a null key, and both cases map to null. For
     * example, "C2DM_ENABLED" gives the enum constant, while "foo" gives null and sends callers on
     * to the raw-key lookup.
     */
    private final static Configuration toConfiguration(String key) {
        try {
            return Configuration.valueOf(key);
        } catch (Exception ex) {
            // Ignore these errors, and return null instead.
        }
        return null;
    }

    @Override
    public boolean contains(String key) {
        // An enum-name key counts as present even when ConfigManager has no stored value for it.
        return (toConfiguration(key) != null)
                || (ConfigManager.getInstance(appContext).getConfigValueByKey(key) != null);
    }

    @Override
    public String getString(String key, String defValue) {
        try {
            Configuration config;
            final ConfigValue configVal;
            // When a key matches both an enum constant and a raw key, the enum path wins and the
            // typed ConfigManager getter supplies the value.
            if ((config = toConfiguration(key)) != null) {
                defValue = ConfigManager.getInstance(appContext).getStringConfig(config);
            } else if ((configVal = ConfigManager.getInstance(appContext).getConfigValueByKey(key)) != null) {
                defValue = configVal.getValue();
            }
        } catch (Exception ex) {
            // Ignore these errors, and return the default instead.
        }
        // defValue is returned unchanged when neither lookup matched or a lookup threw.
        return defValue;
    }

    @Override
    public void addListener(Listener listener) {
        // There is no current notification mechanism for the ConfigManager.
    }

    @Override
    public void removeListener(Listener listener) {
    }

    @Override
    public Editor edit() {
        return new ConfigUpdater();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Only an upgrade from version 0 does anything, and newVersion is not consulted.
        switch (oldVersion) {
            case 0:
                writeAll(appContext);
                break;
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public int getInt(String key, int defValue) {
        try {
            Configuration config;
            final ConfigValue configVal;
            if ((config = toConfiguration(key)) != null) {
                defValue = ConfigManager.getInstance(appContext).getIntConfig(config);
            } else if ((configVal = ConfigManager.getInstance(appContext).getConfigValueByKey(key)) != null) {
                // A stored "12" gives 12. A stored "abc" throws NumberFormatException, which is
                // caught, so the caller's default comes back.
                defValue = Integer.valueOf(configVal.getValue());
            }
        } catch (Exception ex) {
            // Ignore these errors, and return the default instead.
        }
        return defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        try {
            Configuration config;
            final ConfigValue configVal;
            if ((config = toConfiguration(key)) != null) {
                defValue = ConfigManager.getInstance(appContext).getLongConfig(config);
            } else if ((configVal = ConfigManager.getInstance(appContext).getConfigValueByKey(key)) != null) {
                // Same rule as getInt: a non-numeric stored string falls back to the default.
                defValue = Long.valueOf(configVal.getValue());
            }
        } catch (Exception ex) {
            // Ignore these errors, and return the default instead.
        }
        return defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        try {
            Configuration config;
            final ConfigValue configVal;
            if ((config = toConfiguration(key)) != null) {
                defValue = ConfigManager.getInstance(appContext).getBooleanConfig(config);
            } else if ((configVal = ConfigManager.getInstance(appContext).getConfigValueByKey(key)) != null) {
                // Boolean.valueOf never throws, and any string other than "true" (in any case)
                // gives false. So a non-boolean stored value returns false, not the default.
                defValue = Boolean.valueOf(configVal.getValue());
            }
        } catch (Exception ex) {
            // Ignore these errors, and return the default instead.
        }
        return defValue;
    }

    /**
     * Reads the attributes registered under NAME and writes them as one batch into this storage,
     * then commits all pending batches.
     */
    private void writeAll(Context context) {
        final SettingBatchWriter batchWriter = new SettingBatchWriter(context);
        batchWriter.writeBatch(NAME, new AttributesManagerDelegate(context).getAttributes(NAME), true);
        batchWriter.commitAll();
    }

    /**
     * Returned by edit(). The change map it receives holds the edits collected through the
     * BaseEditor.
     */
    private final class ConfigUpdater extends BaseEditor {

        @Override
        public Storage getStorage() {
            return LegacyConfigStorage.this;
        }

        @Override
        protected boolean commitValues(boolean clear, Map<String, Object> changeMap) {
            final ConfigManager configManager =
                    ConfigManager.getInstance(appContext);

            for (Map.Entry<String, Object> entry : changeMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                Configuration config;
                try {
                    if (value == null) {
                        try {
                            // When the key is not an enum name, valueOf throws and the raw key is
                            // removed instead.
                            config = Configuration.valueOf(key);
                            configManager.setConfigValue(config, config.getDefValue());
                        } catch (Exception e) {
                            configManager.removeConfigValue(key);
                        }
                    } else if (value instanceof String ||
                            value instanceof Boolean ||
                            value instanceof Integer ||
                            value instanceof Long) {
                        // An Integer 5 is stored as "5", and getInt later parses it back, so the
                        // type is not kept, only the text.
                        configManager.setStringConfig(key, value.toString());
                    } else {
                        if (LogFacade.isLoggable(LEGACY_LOG_TAG, Log.WARN)) {
                            LogFacade.warn(LEGACY_LOG_TAG, "Tried to update " + key + " with " + value);
                        }
                    }
                } catch (Exception e) {
                    if (LogFacade.isLoggable(LEGACY_LOG_TAG, Log.WARN)) {
                        LogFacade.info(LEGACY_LOG_TAG, "Tried to update " + key + " with " + value, e);
                    }
                }
            }

            // Returns true even when some entries were skipped or failed.
            return true;
        }
    }
}
