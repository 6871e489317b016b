package com.zenrivio.fragment.toolkit;

/**
 * A fragment with a name, as given by the name attribute of its layout.
 */
public interface NamedFragment {
    String getPreferenceName();
}
