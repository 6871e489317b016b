package com.zenrivio.fragment.toolkit;

import android.view.View;

/**
 * View model: the settings entry of one feature. It shows while the feature is available, shows
 * the feature's active state (View.setActivated), and a click goes through checkRegistration
 * before the action.
 */
public class MonoFeatureFragment extends FeatureFragment {
    /**
     * Whether the feature is switched on; a feature without such a switch is always active.
     */
    protected boolean isFeatureActive() {
        return true;
    }

    /**
     * Brings the entry up to date: icon, texts, visibility and active state.
     */
    public void refreshDisplay() {
        super.onVisibilityUpdate(true);

        View v = this.getView();
        if (null != v) {
            v.setActivated(this.isFeatureActive());
        }
    }

    /**
     * Checks on click before the action runs; here only the required permissions are checked.
     */
    public void checkRegistration() {
        if (0 == this.getDeniedPermissions().length) {
            this.performAction();
        } else {
            this.requestPermissionsIfNeeded();
        }
    }

    @Override
    protected void onVisibilityUpdate(boolean focused) {
        this.refreshDisplay();
    }

    @Override
    public void onClick(View v) {
        if (this.clickable) {
            this.checkRegistration();
        }
    }
}
