/*
 * Decides whether the device-control feature entry is shown. It counts as supported only when the
 * manager reports device-control support and the OS is older than Android M (API 23). Visibility
 * is checked again on create and on every resume, and performAction logs a tracking line before
 * delegating to the base class.
 */
package com.zenrivio.devicecontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.intel.android.logging.LogFacade;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.fragment.toolkit.FeatureFragment;

public class DeviceControlFeatureFragment extends FeatureFragment {
    private boolean isSupported(final Context context){
        return DeviceControlManager.getInstance(context).isDeviceControlSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private void updateVisibility() {
        Activity activity = getActivity();
        if (activity != null) {
            boolean supported = isSupported(activity.getApplicationContext());
            // The hidden flag changes only on a mismatch: if supported is true while the fragment
            // is hidden, setFeatureHidden(false) shows it; if supported is false while visible, it
            // hides it; otherwise nothing is called.
            if (supported == isHidden()) {
                setFeatureHidden(!supported);
            }
        }
    }
    
	@Override
	protected boolean isFeatureVisible() {
		// Visibility needs both the base class's enabled state and the same support test that
		// drives updateVisibility.
		boolean visible = super.isFeatureEnabled();
		visible = visible && this.isSupported(this.getActivity());
		return visible;
	}

	@Override
	public boolean performAction() {
		LogFacade.debug("DCTRACK", "Tracking for main screen.");
		
		return super.performAction();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateVisibility();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateVisibility();
	}
}
