package com.zenrivio.fragment.toolkit;

/**
 * An item that can show a highlight while a selection exists in its group.
 */
public interface HighlightItem {
    void setHighlightEnabled(boolean enabled);
}
