package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * Fragment around the ExpandableListView (android.R.id.list) of its layout: holds its adapter and
 * hears child clicks.
 */
public class ExpandableListFragment extends BaseFragment implements
        ExpandableListView.OnChildClickListener {
    private ExpandableListAdapter adapter;
    private ExpandableListView list;

    public ExpandableListView getExpandableListView() {
        return this.list;
    }

    /**
     * Sets the adapter of the list; kept until the view exists when called before.
     */
    public void setListAdapter(ExpandableListAdapter adapter) {
        this.adapter = adapter;
        if (null != this.list) {
            this.list.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getListAdapter() {
        return this.adapter;
    }

    /**
     * Called when an item of the list is clicked.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v = view.findViewById(android.R.id.list);
        if (v instanceof ExpandableListView) {
            this.list = (ExpandableListView) v;
            if (null != this.adapter) {
                this.list.setAdapter(this.adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        this.list = null;

        super.onDestroyView();
    }
}
