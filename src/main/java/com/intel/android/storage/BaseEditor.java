/*
 * Collects edits in memory and hands them all to a subclass in a single call at commit time. Each
 * put or remove keeps only the latest value per key, so a later put for the same key replaces an
 * earlier one, and clear only sets a flag rather than emptying the map.
 */
package com.intel.android.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseEditor implements Storage.Editor {
    private final Map<String, Object> values = new HashMap<String, Object>();
    private boolean cleared = false;

    @Override
    public Storage.Editor clear() {
        cleared = true;
        return this;
    }

    @Override
    public Storage.Editor remove(String key) {
        // A null value marks the key for removal; a later put on the same key overrides that mark.
        values.put(key, null);
        return this;
    }

    @Override
    public Storage.Editor putFloat(String key, float value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Storage.Editor putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Storage.Editor putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Storage.Editor putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Storage.Editor putStringSet(String key, Set<String> value) {
        values.put(key, value);
        return this;
    }

    @Override
    public Storage.Editor putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    /**
     * Receives the clear flag and every pending key, where a null value means the key is to be
     * removed.
     */
    protected abstract boolean commitValues(boolean cleared, Map<String, Object> values);

    @Override
    public boolean commit() {
        return commitValues(cleared, values);
    }
}
