/*
 * Typed key lookups that take a caller-supplied default, plus a listing of the available keys.
 */
package com.intel.android.attributes;

public interface Attributes {
    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String[] getKeys();
}
