/*
 * A single lookup that maps a name to a set of Attributes.
 */
package com.intel.android.attributes;

public interface AttributesProvider {
    Attributes getAttributes(String attributesName);
}
