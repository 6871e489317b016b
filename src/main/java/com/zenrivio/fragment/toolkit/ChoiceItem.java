package com.zenrivio.fragment.toolkit;

/**
 * An item that shows a checked state, e.g. the selected entry of a SelectableGroupFragment.
 */
public interface ChoiceItem {
    void setChecked(boolean checked);
}
