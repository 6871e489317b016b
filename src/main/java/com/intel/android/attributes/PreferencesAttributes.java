/*
 * Reads attributes from a java.util.prefs node under the user root, one node per attributes name.
 * Each typed lookup passes straight to the matching Preferences getter.
 */
package com.intel.android.attributes;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.ArrayUtils;

import java.util.prefs.Preferences;

final class PreferencesAttributes implements Attributes {
    private final Preferences preferences;

    public PreferencesAttributes(String name) {
        // A name without a leading slash is resolved relative to the user root, and the node is
        // created if it does not exist yet.
        preferences = Preferences.userRoot().node(name);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.get(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public String[] getKeys() {
        String[] keys;
        // Any failure while listing keys, such as a removed node or an unreadable backing store,
        // is logged with the node path and becomes an empty array.
        try {
            keys = preferences.keys();
        } catch (Exception e) {
            LogFacade.info("AttributesImpl", preferences.absolutePath(), e);
            keys = ArrayUtils.EMPTY_STRING_ARRAY;
        }
        return keys;
    }
}
