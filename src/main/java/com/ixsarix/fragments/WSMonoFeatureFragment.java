package com.ixsarix.fragments;

import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.property.UserProperties;

public class WSMonoFeatureFragment extends MonoFeatureFragment {

	/**
	 * check if the user is registered. 
	 * @return true if the base check passes and the user is registered
	 */
	@Override
	protected boolean isFeatureEnabled() {
        // Both conditions must hold. An unregistered user sees the feature as disabled.
        return super.isFeatureEnabled() && UserProperties.getBoolean4(getActivity(), "user_registered");
    }

}
