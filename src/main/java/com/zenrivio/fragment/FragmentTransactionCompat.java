package com.zenrivio.fragment;

/**
 * The name some activities use for the transaction of their support fragment manager.
 */
public class FragmentTransactionCompat extends FragmentTransaction {
    public FragmentTransactionCompat(android.support.v4.app.FragmentTransaction transaction) {
        super(transaction);
    }
}
