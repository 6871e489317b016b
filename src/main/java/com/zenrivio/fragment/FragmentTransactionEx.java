package com.zenrivio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The transaction a FragmentHost begins; fragments add panes to it by class name.
 */
public class FragmentTransactionEx extends FragmentTransactionCompat {
    public FragmentTransactionEx(android.support.v4.app.FragmentTransaction transaction) {
        super(transaction);
    }

    /**
     * Puts a new instance of the named fragment class, with the given arguments, in the container
     * in place of the current one. With a back stack name, Back brings the previous one back.
     */
    public FragmentTransactionEx replace(Context context, String className, int containerViewId,
            String tag, Bundle args, String backStackName) {
        this.replace(containerViewId, Fragment.instantiate(context, className, args), tag);
        if (null != backStackName) {
            this.addToBackStack(backStackName);
        }
        return this;
    }
}
