package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.zenrivio.fragment.FragmentTransactionEx;

/**
 * Support list fragment that can open other fragments by class name.
 */
public class ListFragmentEx extends ListFragment {
    /**
     * Adds the named fragment class to the transaction, in place of the container's current one.
     */
    protected void addFragment(FragmentTransactionEx ft, String className, int containerId,
            String tag, Bundle args, String backStackName) {
        ft.replace(this.getActivity(), className, containerId, tag, args, backStackName);
    }
}
