package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentEvent;

/**
 * View model: - a group whose items are laid out as a list and can be clicked.
 */
public class ListGroupFragment extends GroupFragment {
    /**
     * Called when an item is clicked; true when the click is consumed. Nothing is done here.
     */
    public boolean onItemClicked(FragmentEvent e) {
        return false;
    }
}
