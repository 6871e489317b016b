package com.zenrivio.fragment;

/**
 * An activity whose fragments may begin transactions on its fragment manager.
 */
public interface FragmentHost {
    FragmentTransactionEx beginFragmentTransaction();
}
