package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.PaneHost;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.resources.ResourceIds;

/**
 * A pane of a PaneHost activity for the features named by the XML attribute feature
 * (pipe-separated keys).
 */
public class PaneFragment extends BaseFragment {
    protected String featureName = null;

    @Override
    public void initialize(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.initialize(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.PaneFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.PaneFragment_feature) {
                this.featureName = a.getString(attr);
            }
        }

        a.recycle();
    }

    /**
     * Permissions without which the pane cannot stay open; none by default.
     */
    protected String[] getMandatoryPermissions() {
        return null;
    }

    /**
     * True when every feature of the pane is premium; false for a pane without features or
     * without an activity.
     */
    protected boolean isPremiumFeature() {
        Activity activity = this.getActivity();
        return null != activity && new FeatureGroup(activity, this.featureName).allFeaturesPremium();
    }

    /**
     * The hosting activity when it is a PaneHost, else null.
     */
    protected PaneHost getPaneHost() {
        Activity activity = this.getActivity();
        return activity instanceof PaneHost ? (PaneHost) activity : null;
    }
}
