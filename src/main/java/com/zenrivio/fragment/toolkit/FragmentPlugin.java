/*
 * Declares a plugin that is initialized from a context, layout attributes and saved state, and
 * that reports hidden-state changes of items through a registered Callback.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentEvent;

public interface FragmentPlugin {
    interface Callback {
        void onItemHiddenChanged(FragmentEvent event);
    }

    void initialize(Context context, AttributeSet attrs, Bundle savedState);

    void setCallback(Callback callback);
}
