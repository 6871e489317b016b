package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.property.UserProperties;

/**
 * Fragment used to hold CommonSettings for DeviceProtection. It extends the
 * {@link WSMonoFeatureFragment} class and adds an onHiddenChanged() method.
 */
public class DPSettingsEntryFragment extends WSMonoFeatureFragment {
    /**
     * Continues the registration check only for registered users; otherwise
     * prompts for activation.
     */
    @Override
    public void checkRegistration() {
        Activity activity = getActivity();
        if(UserProperties.getBoolean4(activity, "user_registered")) {
        	super.checkRegistration();
        } else {
        	promptActivation(true);
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        
		Activity activity = getActivity();
		// The header is refreshed only when this fragment becomes hidden inside a
		// SettingsActivity; other hosts are left alone.
		if (activity instanceof SettingsActivity && hidden) {

			SettingsActivity currentActivity = (SettingsActivity) activity;

			currentActivity.refreshHeader();
		}
    }
}
