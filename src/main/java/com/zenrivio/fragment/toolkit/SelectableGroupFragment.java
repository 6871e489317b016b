/*
 * List group fragment that tracks one selected child by index and mirrors that choice into its
 * items. Clicks reported through onItemClicked move the checked state from the previous ChoiceItem
 * to the clicked one, and the first selection turns on highlighting for every HighlightItem;
 * clearSelection reverses both. applyItemStates registers this fragment as the listener of each
 * SelectableItem and applies checked and highlight states from selectedIndex. That index is saved
 * and restored with instance state.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.FragmentEvent;
import com.zenrivio.fragment.FragmentEx;

/**
 * View model: - ListGroup
 */
public class SelectableGroupFragment extends ListGroupFragment implements
        SelectableItem.SelectionListener {
    /**
     * -1 means no selection; otherwise it is the value indexOf returned for the clicked item's
     * event.
     */
    private int selectedIndex = -1;

    // /////////////////////////////////////////////////////////////////////////
    //
    private void setItemsSelectable(boolean selectable) {
        int count = this.getItemCount();
        for (int i = 0; i < count; i++) {
            Object item = this.getItem(i).getFragment();
            if (item instanceof HighlightItem) {
                ((HighlightItem) item).setHighlightEnabled(selectable);
            }
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public boolean onItemClicked(FragmentEvent e) {
        // Leaving the empty state enables highlighting everywhere, while a later click only has to
        // uncheck the previously selected ChoiceItem.
        if (-1 == this.selectedIndex) {
            this.setItemsSelectable(true);
        } else {
            // Update previous clicked button
            FragmentEvent ce = this.getItem(this.selectedIndex);
            // getItem may return null for the stored index, so the previous item is unchecked only
            // when present.
            if (null != ce && ce.getFragment() instanceof ChoiceItem) {
                ((ChoiceItem) ce.getFragment()).setChecked(false);
            }
        }

        Object item = e.getFragment();

        if (LogFacade.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            LogFacade.debug("SelectableGroupFragment", "onClick(" + item.toString() + "), (pre) selected = "
                    + Integer.toString(this.selectedIndex));
        }

        // Any click replaces the selection, including a click on the item already selected.
        this.selectedIndex = this.indexOf(e);

        // Update current clicked button
        if (item instanceof ChoiceItem) {
            ((ChoiceItem) item).setChecked(true);
        }

        if (LogFacade.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            LogFacade.debug("SelectableGroupFragment", "onClick(), (post) selected = "
                    + Integer.toString(this.selectedIndex));
        }
        return false;
    }

    /**
     * Does nothing when nothing is selected; otherwise it unchecks the item, resets the index to
     * -1 and turns highlighting off.
     */
    public void clearSelection() {
        if (-1 != this.selectedIndex) {
            // Update clicked button
            FragmentEvent ce = this.getItem(this.selectedIndex);
            if (null != ce && ce.getFragment() instanceof ChoiceItem) {
                ((ChoiceItem) ce.getFragment()).setChecked(false);
            }

            this.selectedIndex = -1;
            this.setItemsSelectable(false);
        }
    }

    /**
     * Asks the item at index to select itself and does not change selectedIndex here. Returns
     * false for a missing item, a non-SelectableItem, a hidden FragmentEx, or an item that reports
     * it cannot be selected.
     */
    public boolean selectItem(int index) {
        FragmentEvent e = this.getItem(index);
        if (null != e) {
            if (e.getFragment() instanceof SelectableItem) {
                SelectableItem item = (SelectableItem) e.getFragment();

                if (item instanceof FragmentEx && ((FragmentEx) item).isHidden()) {
                    return false;
                }

                if (item.isSelectable()) {
                    item.select();
                    
                    if (LogFacade.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                        LogFacade.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index)
                                + ") succeeded");
                    }

                    return true;
                }
            }
        }

        if (LogFacade.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            LogFacade.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index)
                    + ") failed");
        }

        return false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Inherits from GroupFragment
    @Override
    protected void applyItemStates(boolean refresh) {
        // Runs after the superclass so listeners and states apply to the current items.
        super.applyItemStates(refresh);

        int count = this.getItemCount();
        for (int i = 0; i < count; i++) {
            Object item = this.getItem(i).getFragment();

            if (item instanceof SelectableItem) {
                ((SelectableItem) item).setSelectionListener(this);
            }

            // With selectedIndex 2, item 2 is checked and every other ChoiceItem is unchecked.
            if (item instanceof ChoiceItem) {
                ((ChoiceItem) item).setChecked(i == this.selectedIndex);
            }

            // Highlighting is on for all items whenever anything is selected.
            if (item instanceof HighlightItem) {
                ((HighlightItem) item).setHighlightEnabled(-1 != this.selectedIndex);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Inherits for Fragment
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // A missing key keeps the current value, which is -1 for a fresh instance.
            this.selectedIndex = savedInstanceState.getInt(
                    "mfe:selectable:savedSelected", this.selectedIndex);

            if (LogFacade.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                LogFacade.debug("SelectableGroupFragment", "Restored: selected = " + Integer.toString(this.selectedIndex));
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onActivityCreated before the superclass restores items.
        outState.putInt("mfe:selectable:savedSelected", this.selectedIndex);
    }
}
