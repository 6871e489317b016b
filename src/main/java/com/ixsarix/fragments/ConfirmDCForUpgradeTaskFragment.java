/*
 * Shows a one-time yes/no dialog that asks the user to confirm disconnection before an upgrade,
 * and on yes hands control to a PIN activity. execute shows dialog 1 only while the config store's
 * show-disconnect flag is set and clears that flag at once; otherwise the task finishes. The yes
 * button records two values into static fields, sets the disconnect-for-upgrade flag and starts
 * the PIN activity with request code 11. When that request returns result code 999,
 * onActivityResult applies the branding id and then saves and clears the disconnect state using
 * the values the yes click stored.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.OemBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.StorageHelper;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class ConfirmDCForUpgradeTaskFragment extends com.zenrivio.fragment.toolkit.TaskFragment {
	private static final String TAG = "ConfirmDCForUpgradeTaskFragment";
	/**
	 * Extra keys for the PIN intent: one carries the disconnection message shown as the prompt,
	 * the other the continue button label.
	 */
	private static String enterPinExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
	private static String submitPinExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
	/**
	 * Static, so the values captured on the yes click are still present when onActivityResult
	 * runs, even on a different fragment instance in the same process.
	 */
	private static String savedAccount = "";
	private static String savedPhoneNumber = "";
	
	/**
	 * Consumes only the search key; every other key, back included, returns false and gets the
	 * dialog's default handling.
	 */
	private static final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (android.view.KeyEvent.KEYCODE_SEARCH == keyCode) {
                return true;
            }
            return false;
        }
    };
    
    private void launchPinActivity() {
		Activity activity = getActivity();
		Intent pinIntent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.createIntent(getActivity());
		pinIntent.putExtra(enterPinExtra,
				getString(R.string.ws_activation_upgrade_disconnection_msg));
		pinIntent.putExtra(submitPinExtra,
				getString(R.string.ws_btn_continue_free));
		// Request code 11 is what onActivityResult matches to recognise the PIN result.
		startActivityForResult(pinIntent, 11);
	}
	
	@Override
	public void execute() {
		FragmentActivity activity = getActivity();
		if(activity != null){
			AppConfigStore store = AppConfigStore.initBuddyUri(activity);
			LogFacade.debug(TAG, "Step 0a: execute.");
			if(store.isShowDisconnectOnUpgradeDialog()){
				LogFacade.debug(TAG, "Step b: execute: showDialog");
				showDialog(1);
				// The flag is cleared right after the dialog is shown, whatever the user answers,
				// so a later execute takes the finish2 branch instead.
				store.setShowDisconnectOnUpgradeDialog(false);
			} else {
				finish2();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		LogFacade.debug(TAG, "Step 1: Create disconneciton dialog.");
		final Activity activity = getActivity();
		if (null != activity) {
			switch (id) {
				case 1:
					LogFacade.debug(TAG, "Step 2: Create disconnection dialog.");
					AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
					// The product name is used both as the dialog title and as the only template
					// argument of the message.
					String productName =  ProductProperties.getString3(getActivity(), "product_name");
					String msg = StringUtils.formatTemplate(
							activity.getResources().getString(R.string.ws_activation_upgrade_disconnection_msg),
							new String[] { productName });
					if(LogFacade.isLoggable(TAG, 3))
						LogFacade.debug(TAG, "Step 2a: Disconnection msg: "+msg);
					
					builder.setTitle(productName);
					builder.setMessage(msg);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ws_yes, 1 , new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogFacade.debug(TAG, "Step 3: Clicked yes on disconneciton dialog.");
							
							AppConfigStore buddyUri = AppConfigStore.initBuddyUri(activity);
							// Both values are captured before the disconnect flag is set, so
							// onActivityResult can persist them after the PIN screen returns.
							savedAccount = StateManager.getInstance(activity).getVersionCode();
							savedPhoneNumber = CommonPhoneUtils.getVersionCode(activity);
							buddyUri.setDisconnectForUpgrade(true);
							dialog.dismiss();
							launchPinActivity();
							
						}
					});
					
					builder.setNegativeButton(R.string.ws_no, 1 , new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();						
							// On no, the current static values are saved as disconnect state and
							// the dialog closes; the PIN screen is not launched and this method
							// does not call finish2.
							StorageHelper.saveDisconnectState(getActivity(), savedAccount, savedPhoneNumber);
						}
					});
					Dialog d = builder.create();
					// Attached after create so the search key is swallowed while the dialog is
					// showing.
					d.setOnKeyListener(backKeyListener);
					result = d;
					break;
			}
		}
		// Null for any id other than 1, or when the fragment has no activity.
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Activity activity = getActivity();
		if(null != activity) {
		    // Only request 11 with result 999 takes this branch; any other result goes to the
		    // superclass and then closes the hosting activity.
		    if (requestCode == 11 && resultCode == 999) {
		        String appId = OemBranding.getBrandingId(activity);
		    	new DynamicBrandingManagerDelegate(activity).setBrandingId(appId);
		    	// Saves and then clears, in that order, using the values stored by the yes click.
		    	StorageHelper.saveDisconnectState(activity, savedAccount, savedPhoneNumber);
		        StorageHelper.clearDisconnectState(activity);
		    }
			else {
				super.onActivityResult(requestCode, resultCode, data);
				activity.finish();
			}
		} else {
			// Without an activity the result is only forwarded to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


}
