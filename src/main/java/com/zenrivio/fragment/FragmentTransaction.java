/*
 * Forwards every call to the wrapped support transaction; each builder method returns this
 * wrapper, so calls chain until commit ends the transaction.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;

/**
 * A fragment transaction of the support library, as handed out by the app's fragment hosts.
 */
public class FragmentTransaction {
    /**
     * Protected so subclasses such as FragmentTransactionEx build on the same underlying
     * transaction.
     */
    protected final android.support.v4.app.FragmentTransaction transaction;

    public FragmentTransaction(android.support.v4.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        this.transaction.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        this.transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /**
     * Removes the fragments currently in the container before adding the new one under the tag.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        this.transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        this.transaction.addToBackStack(name);
        return this;
    }

    /**
     * Returns the support transaction's own commit result unchanged.
     */
    public int commit() {
        return this.transaction.commit();
    }
}
