package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrivio.fragment.FragmentEvent;
import com.zenrivio.fragment.FragmentEx;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the fragments nested in its layout. It hears when an item is hidden or shown, and
 * applies its states to the items once they exist.
 */
public class GroupFragment extends NestedFragment implements FragmentPlugin.Callback {
    private List<Fragment> items = new ArrayList<Fragment>();

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The item at index, or null out of range.
     */
    public FragmentEvent getItem(int index) {
        return 0 <= index && index < this.items.size() ? new FragmentEvent(this.items.get(index))
                : null;
    }

    public int indexOf(FragmentEvent e) {
        return this.items.indexOf(e.getFragment());
    }

    // @see FragmentPlugin.Callback
    @Override
    public void onItemHiddenChanged(FragmentEvent e) {
    }

    /**
     * Applies the group's states to its items; focused tells whether the screen is in front.
     */
    protected void applyItemStates(boolean focused) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.items = this.getNestedFragments();
        for (Fragment item : this.items) {
            if (item instanceof FragmentEx) {
                ((FragmentEx) item).setCallback(this);
            }
        }

        this.applyItemStates(false);
    }
}
