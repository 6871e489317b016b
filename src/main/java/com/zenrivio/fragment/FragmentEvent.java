package com.zenrivio.fragment;

/**
 * An event about one fragment, support or framework: the fragment itself and whether it is hidden.
 */
public class FragmentEvent {
    private final Object fragment;

    public FragmentEvent(Object fragment) {
        this.fragment = fragment;
    }

    public Object getFragment() {
        return this.fragment;
    }

    public boolean isHidden() {
        if (this.fragment instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment) this.fragment).isHidden();
        } else if (this.fragment instanceof android.app.Fragment) {
            return ((android.app.Fragment) this.fragment).isHidden();
        }
        return false;
    }
}
