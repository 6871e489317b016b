/*
 * Provides a menu entry that undoes all device-control changes: performAction submits revertAll to
 * a background executor and returns true at once, without waiting for it. onInitializeAttributes
 * sets the menu resource, item id, subPane container and back stack name for the MenuFragment
 * base.
 */
package com.zenrivio.devicecontrol.fragments;

import android.content.Context;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.res.R;

public class DeviceControlResetMenuFragment extends MenuFragment {

	@Override
	public boolean performAction() {
	    // Unlike the main fragment's ResetTask, this path sets no resetting flag and triggers no
	    // refresh.
	    BackgroundExecutor.submit(new Runnable() {
	        @Override
	        public void run() {
	            DeviceControlManager.getInstance(getActivity()).revertAll();
	        }
	    });
	    
		return true;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		menuResId = R.menu.dc_reset;
		menuItemId = R.id.dc_reset;
		containerId = R.id.subPane;
		backStackName = "APStack";
	}
}
