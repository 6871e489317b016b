package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.ResourceIds;

/**
 * Fragment with an action: opening a target fragment in a container of its FragmentHost activity,
 * or else starting the app's activity for an intent action. Code defaults or the XML attributes
 * action, target, container and backStack name it.
 */
public class ActionFragment extends BaseFragment {
    protected String intentAction = null;
    protected Bundle intentExtras = null;
    protected String targetFragmentName = null;
    protected int containerId = 0;
    protected String backStackName = null;

    @Override
    public void initialize(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.initialize(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.ActionFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.ActionFragment_action) {
                this.intentAction = a.getString(attr);
            } else if (attr == ResourceIds.styleable.ActionFragment_target) {
                this.targetFragmentName = a.getString(attr);
            } else if (attr == ResourceIds.styleable.ActionFragment_container) {
                this.containerId = a.getResourceId(attr, 0);
            } else if (attr == ResourceIds.styleable.ActionFragment_backStack) {
                this.backStackName = a.getString(attr);
            }
        }

        a.recycle();
    }

    /**
     * Performs the action. Returns false without an activity or without anything to perform.
     */
    public boolean performAction() {
        Activity activity = this.getActivity();
        if (null == activity) {
            return false;
        }

        if (null != this.targetFragmentName && activity instanceof FragmentHost) {
            FragmentTransactionEx ft = ((FragmentHost) activity).beginFragmentTransaction();
            this.addFragment(ft, this.targetFragmentName, this.containerId, null,
                    this.intentExtras, this.backStackName);
            ft.commit();
            return true;
        }

        if (null != this.intentAction) {
            this.startAction(this.intentAction);
            return true;
        }

        return false;
    }

    /**
     * Starts the app's activity for the intent action, with intentExtras.
     */
    protected void startAction(String action) {
        Intent intent = IntentFactory.createIntent(this.getActivity(), action);
        if (null != this.intentExtras) {
            intent.putExtras(this.intentExtras);
        }
        this.startActivity(intent);
    }
}
