/*
 * Feature fragment that shows a risk level through a notch background and an indicator image, and
 * reports a rating to a shared RiskRatingManager under a per-instance key. The key is built in
 * onCreate from the fragment name and hash code and registered there when an activity is present.
 * It is unregistered in onDestroy when statusRating is set. setRiskLevel and onVisibilityUpdate
 * both go through updateIndicator, which picks a drawable level from the enabled state and user
 * registration and then pushes the rating. Feature availability decides whether the key is updated
 * or unregistered.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;

/**
 * View model: - Basic feature in status pane
 */
public class StatusFeatureFragment extends FeatureFragment {
    protected ImageView indicator;
    private View summaryPane;
    /**
     * Background drawable of the notch view; its drawable level follows the level passed to
     * onRiskyCountChanged.
     */
    private Drawable notchBackground;
    /**
     * From the statusIndicator attribute; zero keeps whatever image the layout gives the
     * indicator.
     */
    protected int indicatorRes = 0;
    /**
     * False skips every updateRiskRating push and the unregister in onDestroy.
     */
    protected boolean statusRating = true;
    /**
     * Built in onCreate, so it is null before then.
     */
    private String ratingKey;
    /**
     * Starts at Safe and changes only through setRiskLevel.
     */
    private RiskLevel riskLevel = RiskLevel.Safe;

    // /////////////////////////////////////////////////////////////////////////
    // Protected interfaces
    private void onRiskyCountChanged(int level) {
        this.setStatusLevel(level);

        // update the drawable level of the notch
        if (null != this.notchBackground) {
            this.notchBackground.setLevel(level);
        }

        if (null != this.indicator) {
            this.indicator.setImageLevel(level);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public interfaces
    public RiskLevel getRiskLevel() {
        return this.riskLevel;
    }

    /**
     * An unavailable feature removes its key, an enabled one reports riskLevel, and a disabled one
     * reports Info for registered users and Reminding otherwise. Nothing happens while detached or
     * when statusRating is false.
     */
    protected void updateRiskRating() {
        FragmentActivity activity = this.getActivity();
        if (null != activity && this.statusRating) {
            RiskRatingManager manager = RiskRatingManager
                    .getInstance(this.getActivity());

            if (!this.isFeatureAvailable()) {
                manager.unregister(this.ratingKey);
            } else if (this.isFeatureEnabled()) {
                manager.update(this.ratingKey, this.riskLevel);
            } else {
                if (UserProperties.getBoolean(activity, "user_registered")) {
                    manager.update(this.ratingKey, RiskLevel.Info);
                } else {
                    manager.update(this.ratingKey, RiskLevel.Reminding);
                }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Inherits from FeatureFragment
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        // Default layout, which a layout attribute read later in initialize can override.
        this.layoutResId = ResourceIds.layout.feature_fragment;
    }

    @Override
    public void initialize(Context context, AttributeSet attrs,
            Bundle savedInstanceState) {
        // The superclass runs onInitialize and reads the base attributes first.
        super.initialize(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.StatusFeatureFragment);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == ResourceIds.styleable.StatusFeatureFragment_statusIndicator) {
                this.indicatorRes = a.getResourceId(attr, 0);
            } else if (attr == ResourceIds.styleable.StatusFeatureFragment_statusRating) {
                // A missing or default value keeps rating enabled.
                this.statusRating = a.getBoolean(attr, true);
            }
        }

        a.recycle();
    }

    public void setRiskLevel(RiskLevel level) {
        // Setting the same level again skips the redraw and the rating push.
        if (this.riskLevel != level) {
            this.riskLevel = level;

            this.updateIndicator(this.riskLevel);
        }
    }

    @Override
    protected void onVisibilityUpdate(boolean focused) {
        // for rating
        this.updateIndicator(this.riskLevel);

        super.onVisibilityUpdate(focused);
    }

    /**
     * Enabled features use the ordinal of the level. Disabled features use
     * RiskLevel.values().length, one past the last ordinal, for registered users, and Reminding's
     * ordinal otherwise; with five levels a registered user's disabled feature gets 5. Every call
     * also pushes the rating.
     */
    protected void updateIndicator(RiskLevel level) {
        FragmentActivity activity = this.getActivity();
        if (null != activity) {
            if (this.isFeatureEnabled()) {
                this.onRiskyCountChanged(level.ordinal());
            } else {
                if (UserProperties.getBoolean(activity, "user_registered")) {
                    this.onRiskyCountChanged(RiskLevel.values().length);
                } else {
                    this.onRiskyCountChanged(RiskLevel.Reminding.ordinal());
                }
            }

            this.updateRiskRating();
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The summary pane is shown only for a non-null summary, and the indicator copies the
        // pane's visibility.
        if (null != this.summaryPane) {
            this.summaryPane
                    .setVisibility(null != summary ? View.VISIBLE : View.GONE);

            if (null != this.indicator) {
                this.indicator.setVisibility(this.summaryPane.getVisibility());
            }
        }

        super.setSummary(summary);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Inherits for Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hash code keeps keys distinct for instances that share a name, so the name vsm gives
        // vsm.sf. followed by this instance's hash.
        this.ratingKey = this.fragmentName + ".sf."
                + String.valueOf(this.hashCode());

        // Register risk rating for this fragment
        FragmentActivity activity = this.getActivity();
        if (null != activity) {
            RiskRatingManager manager = RiskRatingManager.getInstance(activity);
            manager.register(this.ratingKey);
        }

        // Pushes an initial rating right after registration.
        this.updateRiskRating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // the image view for visibility updating
        this.indicator = (ImageView) v.findViewById(ResourceIds.id.indicator);
        if (null != this.indicator && 0 != this.indicatorRes) {
            this.indicator.setImageResource(this.indicatorRes);
        }

        // the notch for risk level indication
        View notch = v.findViewById(ResourceIds.id.notch);
        if (null != notch) {
            this.notchBackground = notch.getBackground();
        }

        // summary pane
        this.summaryPane = v.findViewById(ResourceIds.id.summaryPane);

        // update risk level
        this.onRiskyCountChanged(this.riskLevel.ordinal());

        return v;
    }

    @Override
    public void onDestroy() {
        // The key is unregistered before the superclass destroy step runs.
        if (this.statusRating) {
            RiskRatingManager.getInstance(this.getActivity()).unregister(this.ratingKey);
        }

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A hidden-state change pushes the rating again.
        this.updateRiskRating();
    }

    @Override
    protected boolean isLevelMatched() {
        // Matches only when the level equals the target exactly.
        return getLevel() == this.getTargetLevel();
    }
}
