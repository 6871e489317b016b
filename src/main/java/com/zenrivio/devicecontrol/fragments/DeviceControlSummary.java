/*
 * Entry fragment whose only behaviour is choosing the dc_summary layout.
 */
package com.zenrivio.devicecontrol.fragments;

import android.content.Context;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.res.R;

/** Device Control Summary Fragment */
public class DeviceControlSummary extends EntryFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		// Assigned after super.onInitializeAttributes, so this layout replaces any layout the base
		// class set.
		layoutResId = R.layout.dc_summary;
	}
}
