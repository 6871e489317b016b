package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentEvent;

/**
 * An item that can be selected and tells its listener when it is clicked.
 */
public interface SelectableItem {
    interface SelectionListener {
        boolean onItemClicked(FragmentEvent e);
    }

    boolean isSelectable();

    void select();

    void setSelectionListener(SelectionListener listener);
}
