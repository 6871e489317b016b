/*
 * Settings entry shown only to registered users; for unregistered users it is hidden instead of
 * refreshed. When it becomes hidden inside a SettingsActivity, that activity is told its sub pane
 * was hidden.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.property.UserProperties;

public class MDSettingsEntryFragment extends
        com.ixsarix.fragments.WSMonoFeatureFragment {
    @Override
    public void refreshDisplay() {
		if(UserProperties.getBoolean(getActivity(), "user_registered"))
		{
            super.refreshDisplay();
		}
        else
        {
        	setHidden(true);
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
    	super.onHiddenChanged(hidden);
    	
    	final FragmentActivity activity = getActivity();
    	if( activity instanceof SettingsActivity && hidden) {
    		((SettingsActivity) activity).onSubPaneHidden();
    	}
    }
}
