package com.intel.android.integrity;

/**
 * A name handed to ReflectionHelper. It holds the characters it is given and decode() returns them
 * as they are: nothing here decodes.
 */
public final class EncodedString {
    private final String value;

    public EncodedString(String value) {
        this.value = value;
    }

    public EncodedString(char[] chars) {
        this.value = new String(chars);
    }

    public String decode() {
        return value;
    }
}
