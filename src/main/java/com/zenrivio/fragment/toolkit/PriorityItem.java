package com.zenrivio.fragment.toolkit;

/**
 * An item of a PrioritizedFragment, which decides whether the item's view shows.
 */
public interface PriorityItem {
    void setItemVisibility(int visibility);
}
