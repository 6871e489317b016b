/*
 * Shows an uninstall protection entry whose summary reports on or off depending on whether device
 * admin is active, refreshed on each resume. Tapping an enabled feature starts the
 * show_uninstall_protection action with a dialog id: the setup dialog when admin is inactive, the
 * activated dialog when it is active. A disabled feature goes to handleDisabled instead.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class UninstallProtectionEntryFragment extends FeatureFragment {
	@Override
	protected void onInitialize(Context ctx) {
		super.onInitialize(ctx);
		featureName = ctx.getString(R.string.feature_lock);
		iconId = R.drawable.ws_uninstall_protection;
		disabledIconId = R.drawable.ws_uninstall_protection_disabled;
		title = ctx.getText(R.string.ws_unistall_protection);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSummary();
	}

	@Override
	public boolean performAction() {
		Activity activity = getActivity();
		if(activity == null) {
			return false;
		}
		if (isFeatureEnabled()) {			
			final DeviceManager deviceManager = DeviceManager.getInstance(activity);
			final Intent showStatusIntent = new Intent("com.ixsarix.show_uninstall_protection");
			// Admin state is read at tap time, so the dialog id matches the current state.
			if(!deviceManager.isAdminActive()) {
				showStatusIntent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.getId());
			} else {
				showStatusIntent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getId());	
		    }
		    // CLEAR_TOP clears any activities above an existing instance of the target instead of
		    // stacking a new copy.
		    showStatusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(showStatusIntent);
		} else {
			handleDisabled(disabledAction);
		}
		return true;	
	}
	
	private void updateSummary() {
		Activity activity = getActivity();
		View view = getView();
		// Skips the update when detached or before the view exists.
		if(activity == null || view == null) {
			return;
		}
		final TextView summary = (TextView) view.findViewById(R.id.summary);
		summary.setGravity(Gravity.CENTER_VERTICAL);			
		
		// When the feature is disabled, the summary is left unchanged.
		if (isFeatureEnabled()) {
			int colorId = R.color.text_safe;
			int stringId = R.string.state_on;
			int imageId = R.drawable.ic_safe;
			final DeviceManager deviceManager = DeviceManager.getInstance(activity);
			final boolean locked = deviceManager.isAdminActive();
			if (!locked) {
				colorId = R.color.text_reminder;
				stringId = R.string.state_off;
				imageId = R.drawable.ic_reminder;
			}
			
			final int colorIntegerValue = activity.getResources().getColor(colorId);
			// Masks off the alpha byte so %06X prints exactly six hex digits; for example
			// 0xFF2E7D32 becomes 2E7D32.
			final int c = colorIntegerValue & 0xffffff; // get rid of the alpha
			final String prefix = activity.getString(R.string.ws_dp_state_uninstall_protection_prefix2);
			final String state = activity.getString(stringId);
			final String html = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>", prefix, c, state);
			summary.setText(Html.fromHtml(html));
			CommonPhoneUtils.setCompoundDrawables(summary, imageId, 0, 0, 0);
			summary.setVisibility(View.VISIBLE);
		}
	}
}
