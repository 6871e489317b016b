package com.intel.android.attributes;

import android.content.Context;

/**
 * Each one runs once with the context during AttributesManagerImpl.initialize3(), then the list
 * drops it.
 */
public interface AttributesInitializer {
    void initialize(Context context);
}
