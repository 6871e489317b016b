package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.resources.ResourceIds;

/**
 * View model: a feature tile with icon, title and summary. It shows while one of its features
 * (pipe-separated keys, XML attribute feature) is visible and its status level matches the target
 * level (XML attribute targetLevel); a click performs its action.
 */
public class FeatureFragment extends EntryFragment implements PriorityItem {
    protected String featureName = null;
    protected int iconId = 0;
    protected int disabledIconId = 0;

    private int statusLevel = 0;
    private int targetLevel = -1;
    protected ImageView iconView;

    @Override
    public void initialize(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.initialize(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.styleable.FeatureFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.FeatureFragment_feature) {
                this.featureName = a.getString(attr);
            } else if (attr == ResourceIds.styleable.FeatureFragment_targetLevel) {
                this.targetLevel = a.getInt(attr, -1);
            }
        }

        a.recycle();
    }

    /**
     * True while any feature of this fragment is visible; false without an activity.
     */
    protected boolean isFeatureAvailable() {
        FragmentActivity activity = this.getActivity();
        return null != activity && new FeatureGroup(activity, this.featureName).anyFeatureVisible();
    }

    /**
     * True while any feature of this fragment is enabled; false without an activity.
     */
    protected boolean isFeatureEnabled() {
        FragmentActivity activity = this.getActivity();
        return null != activity && new FeatureGroup(activity, this.featureName).anyFeatureEnabled();
    }

    protected void setStatusLevel(int level) {
        if (this.statusLevel != level) {
            this.statusLevel = level;

            // A new level may match or miss the target level.
            this.updateHidden();
        }
    }

    protected int getLevel() {
        return this.statusLevel;
    }

    /**
     * Without a targetLevel attribute every level is the target.
     */
    protected int getTargetLevel() {
        return -1 == this.targetLevel ? this.statusLevel : this.targetLevel;
    }

    protected boolean isLevelMatched() {
        return true;
    }

    /**
     * Hides the fragment unless its feature is available and its level matched.
     */
    protected void updateHidden() {
        if (null != this.getActivity()) {
            this.setHidden(!(this.isFeatureAvailable() && this.isLevelMatched()));
        }
    }

    /**
     * Brings icon, title and summary up to date and shows the fragment only while its feature is
     * available and its level matched. focused tells whether the screen is in front.
     */
    protected void onVisibilityUpdate(boolean focused) {
        if (null != this.iconView) {
            int icon = this.isFeatureEnabled() || 0 == this.disabledIconId ? this.iconId
                    : this.disabledIconId;
            if (0 != icon) {
                this.iconView.setImageResource(icon);
            }
        }
        this.refreshTexts();

        this.updateHidden();
    }

    // @see PriorityItem
    @Override
    public void setItemVisibility(int visibility) {
        View v = this.getView();
        if (null != v) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (null != v) {
            this.iconView = (ImageView) v.findViewById(ResourceIds.id.icon);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.onVisibilityUpdate(true);
    }
}
