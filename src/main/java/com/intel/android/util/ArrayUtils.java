/*
 * Holds a shared zero-length String array, so callers need not allocate one.
 */
package com.intel.android.util;

public final class ArrayUtils {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private ArrayUtils() {
    }
}
