package com.zenrivio.fragment.toolkit;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose layout holds other fragments (fragment tags), found in layout order.
 */
public class NestedFragment extends BaseFragment {
    /**
     * The fragments whose views lie inside this fragment's view, in layout order; empty before the
     * view exists.
     */
    protected List<Fragment> getNestedFragments() {
        List<Fragment> result = new ArrayList<Fragment>();
        View root = this.getView();
        FragmentManager fm = this.getFragmentManager();
        if (null != root && null != fm && root instanceof ViewGroup) {
            collect(fm, (ViewGroup) root, result);
        }
        return result;
    }

    private void collect(FragmentManager fm, ViewGroup parent, List<Fragment> result) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            Fragment f = View.NO_ID != child.getId() ? fm.findFragmentById(child.getId()) : null;
            if (null != f && f != this && f.getView() == child) {
                // A nested fragment's own children belong to it.
                result.add(f);
            } else if (child instanceof ViewGroup) {
                collect(fm, (ViewGroup) child, result);
            }
        }
    }
}
