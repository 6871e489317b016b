/*
 * Group fragment that shows at most one of its PriorityItem children: the first one whose event is
 * not hidden. Each hidden-state change from a child rescans all items, sets that first unhidden
 * item VISIBLE and every other PriorityItem GONE, and counts how many are unhidden. The group
 * hides itself when that count is zero. The chosen index is saved and restored, so applyItemStates
 * can apply the same choice again.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.FragmentEvent;

// group fragment that shows only its first visible prioritized item
public class PrioritizedFragment extends GroupFragment {
    /**
     * Index of the shown item. After a scan with no unhidden PriorityItem it equals the item
     * count, and on restore it becomes -1 if the key is missing, so no item matches.
     */
    protected int visibleIndex = 0;
    /**
     * Counts every unhidden PriorityItem, not only the one shown.
     */
    protected int visibleCount = 0;
    /**
     * Set to the opposite of the visibility this fragment last applied to itself.
     */
    protected boolean visibilityChanged = false;

    public int getVisibleCount() {
        return this.visibleCount;
    }

    @Override
    public void onItemHiddenChanged(FragmentEvent e) {
        super.onItemHiddenChanged(e);

        // update indication
        int count = this.getItemCount();
        this.visibleCount = 0;
        this.visibleIndex = 0;
        // Stops at the first unhidden PriorityItem, leaving visibleIndex on it, while hidden ones
        // before it are set GONE. Entries that are not PriorityItems are passed over without being
        // counted.
        for (; this.visibleIndex < count; this.visibleIndex++) {
            FragmentEvent itemEvent = this.getItem(this.visibleIndex);
            Object item = itemEvent.getFragment();
            if (item instanceof PriorityItem) {
                if (!itemEvent.isHidden()) {
                    ((PriorityItem) item).setItemVisibility(View.VISIBLE);
                    this.visibleCount++;
                    break;
                }
                ((PriorityItem) item).setItemVisibility(View.GONE);
            }
        }

        // Later items stay GONE but still add to the count. For [hidden, shown, shown] index 1 is
        // visible and the count is 2.
        for (int idx = this.visibleIndex + 1; idx < count; idx++) {
            FragmentEvent itemEvent = this.getItem(idx);
            Object item = this.getItem(idx).getFragment();
            if (item instanceof PriorityItem) {
                if (!itemEvent.isHidden()) {
                    this.visibleCount++;
                }
                ((PriorityItem) item).setItemVisibility(View.GONE);
            }
        }

        boolean visibility = 0 != this.visibleCount;

        // Calls setHidden when the wanted state differs from the current hidden state, or from the
        // state this method last applied. For example, with a count of 0 and the group not hidden,
        // the group is hidden and the flag becomes true.
        if (visibility == this.visibilityChanged
                || visibility == this.isHidden()) {
            // hide when no item is visible
            setHidden(!visibility);

            this.visibilityChanged = !visibility;
        }

        if (LogFacade.isLoggable("PrioritizedFragment", Log.DEBUG)) {
            LogFacade.debug("PrioritizedFragment", "onHiddenChanged(" + e.getFragment().toString() + ", "
                    + e.isHidden() + "), mVisibleCount = " + this.visibleCount
                    + ", visibleIndex = " + this.visibleIndex);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Inherits from GroupFragment

    @Override
    protected void applyItemStates(boolean focused) {
        // Applies the stored visibleIndex after the superclass states: only that index is VISIBLE
        // and every other PriorityItem is GONE.
        super.applyItemStates(focused);

        // set priorities
        int count = this.getItemCount();
        for (int i = 0; i < count; i++) {
            Object item = this.getItem(i).getFragment();

            if (item instanceof PriorityItem) {
                ((PriorityItem) item).setItemVisibility(i == this.visibleIndex ? View.VISIBLE
                        : View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The saved index is restored before the superclass step runs.
        if (null != savedInstanceState) {
            this.visibleIndex = savedInstanceState.getInt(
                    "mfe:prioitized:savedVisibieFragment", -1);

            if (LogFacade.isLoggable("PrioritizedFragment", Log.DEBUG)) {
                LogFacade.debug("PrioritizedFragment", "Restored: visibleIndex = "
                        + this.visibleIndex);
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key must match the one read in onActivityCreated.
        outState.putInt("mfe:prioitized:savedVisibieFragment", this.visibleIndex);
    }
}
