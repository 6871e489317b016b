package com.zenrivio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.intel.android.util.SnapshotList;
import com.zenrivio.fragment.toolkit.FragmentPlugin;

import java.lang.ref.WeakReference;

/**
 * Support fragment that can hide or show itself and tells its callbacks (held weakly, e.g. the
 * group it belongs to) when its hidden state changes. Like later framework fragments, it calls
 * onViewStateRestored once after each onActivityCreated, before the fragment starts.
 */
public class FragmentEx extends Fragment {
    private final SnapshotList<WeakReference> callbacks = new SnapshotList<>(1);
    private boolean viewStatePending = false;
    private Bundle pendingViewState = null;

    /**
     * The context of the fragment: its activity, null while detached.
     */
    public Context getContext() {
        return this.getActivity();
    }

    /**
     * Registers a callback, held weakly, that is told of hidden changes.
     */
    public void setCallback(FragmentPlugin.Callback callback) {
        this.callbacks.add(new WeakReference(callback));
    }

    /**
     * Hides or shows this fragment through its fragment manager. Nothing happens before the
     * fragment is added or when the state is already the asked one.
     */
    public void setHidden(boolean hidden) {
        FragmentManager fm = this.getFragmentManager();
        if (null != fm && hidden != this.isHidden()) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            if (hidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Called when the saved state of the view has been restored; savedInstanceState is null for a
     * new fragment.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.viewStatePending = true;
        this.pendingViewState = savedInstanceState;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.viewStatePending) {
            Bundle savedInstanceState = this.pendingViewState;
            this.viewStatePending = false;
            this.pendingViewState = null;
            this.onViewStateRestored(savedInstanceState);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        for (WeakReference weakCallback : this.callbacks.getSnapshot()) {
            FragmentPlugin.Callback callback = (FragmentPlugin.Callback) weakCallback.get();
            if (null != callback) {
                callback.onItemHiddenChanged(new FragmentEvent(this));
            }
        }
    }
}
