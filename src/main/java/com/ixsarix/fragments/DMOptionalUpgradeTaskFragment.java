/*
 * Runs a dynamic-branding check during an optional upgrade. If the branding service state is 0 the
 * task finishes at once; otherwise, with an available network, it shows a non-cancelable progress
 * dialog and registers a ResultHandler as branding observer. When branding finishes, the handler
 * posts dismissal of the dialog to the UI thread, unregisters itself, on result 0 marks tablets
 * and sets the registered flag from the preload setting, and then finishes the task at most once.
 * onDestroy detaches the handler from the fragment so a later callback has nothing to finish.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dynamicbranding.BrandingListener;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingService;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class DMOptionalUpgradeTaskFragment extends TaskFragment{

	private static final String TAG = "DMOptionalUpgradeTaskFragment";

	/**
	 * Kept so onDestroy can detach it; null until execute registers an observer.
	 */
	protected ResultHandler upgradeCheck;
	
	/**
	 * Swallows the search key; all other keys fall through to default handling.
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
    
	@Override
	public void execute() {
		Activity activity = getActivity();
		if (activity != null) {
			// Dynamic Branding Get Calls
			Context context = activity.getApplicationContext();
			DynamicBrandingService service = 
				new DynamicBrandingManagerDelegate(context);

			int state = 
				service.getDynamicBrandingState();

			// State 0 means no branding work is awaited here, so the task completes immediately.
			if(state == 0){
				finish2();
			}
			else{
				NetworkManagerDelegate network = new NetworkManagerDelegate(activity.getApplicationContext());
				NetworkInfo info = network.getActiveNetworkInfo();
				
				// With no active network, or one that is not available, execute returns without
				// showing the dialog or finishing the task.
				if(info != null && info.isAvailable()){
					// The dialog is shown before the observer is registered, so the handler's
					// dismissDialog(1) always has a dialog that was already shown.
					showDialog(1);
					
					upgradeCheck = new ResultHandler(activity.getApplicationContext(),this);
					service.registerObserver(upgradeCheck);					
				}
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		final Activity activity = getActivity();
		if (null == activity) {
			result = super.onCreateDialog(id);
		}
		else{
			switch (id) {
			  case 1:
				  ProgressDialog dialog = new ProgressDialog(activity);
				  dialog.setTitle(R.string.ws_activation_prog_checking_account_title);
				  dialog.setMessage(activity.getText(R.string.ws_configuration_msg));
				  dialog.setIndeterminate(false);
				  // Not cancelable and not cancelled by outside touches, so the back key does
				  // nothing and only the handler's dismissDialog closes it.
				  dialog.setCancelable(false);	
				  dialog.setOnKeyListener(backKeyListener);
				  dialog.setCanceledOnTouchOutside(false);
				  result = dialog;
	              break;
			  default:
				  result = super.onCreateDialog(id);
				  break;
			}
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		if(upgradeCheck != null){
			// With its fragment cleared, detachAndFinish finds null and does nothing if branding
			// finishes after destroy.
			upgradeCheck.fragment = null;
			upgradeCheck = null;
		}
		super.onDestroy();
	}

	/**
	 * Non-static inner class, so it can call the outer fragment's dismissDialog while finishing
	 * only through its own fragment field.
	 */
	private class ResultHandler implements BrandingListener{

		private TaskFragment fragment;
		private Context appContext;
		
		ResultHandler(Context context, TaskFragment fragment) {
			// Keeps the application context so the handler holds no activity reference.
			appContext = context.getApplicationContext();
			this.fragment = fragment;
		}
		
		private void detachAndFinish() {
			// Only the first call to an onBrandingFinished either in this class
			// or through the registered observer will be acted on, all
			// subsequent calls will be ignored
			TaskFragment temp = null;
			// Reads and nulls the field under the lock, so only one caller receives a non-null
			// fragment; finish2 runs outside the lock.
			synchronized (this) {
				temp = fragment;
				fragment = null;
			}
			if (temp != null) {
				temp.finish2();
			}

		}
		
		@Override
		public void onContentResult(int result) {
			//Ignoring content results for this activity.
		}
		
		@Override
		public void onSecondaryResult(int result) {
			//Ignoring secondary results for this activity.			
		}
		
		@Override
		public void onBrandingFinished(int result) {
			if(LogFacade.isLoggable(TAG, 3)){
				LogFacade.debug(TAG, "result = "+result);
			}
			//dismiss the dialog which was displayed to the user saying we are checking the account.
			UIThreadHandler.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissDialog(1);
				}
			});
							

			// Unregistered before any further work, so this handler receives no later branding
			// callbacks.
			new DynamicBrandingManagerDelegate(appContext).unregisterObserver(this);

			// Only result 0 updates the tablet mark and registration state; any other result skips
			// straight to finishing.
			if (result == 0) {
				if (CommonPhoneUtils.isTablet(appContext)) {
					StateManager stateManager = StateManager
							.getInstance(appContext);
					stateManager.markTablet();
				}
				
				// The registered flag follows the preload setting: true when preload is enabled,
				// false otherwise.
				if (ConfigManager.getInstance(appContext).isPreloadEnabled()) {
					//Making user registered
					RegistrationStorage.getInstance(appContext).setUserRegistered(true);
				}else {
					RegistrationStorage.getInstance(appContext).setUserRegistered(false);
				}
				
			}
			
			// Finishes the task for every result, at most once, through the shared guard.
			detachAndFinish();
		}

		@Override
		public void onBrandingStarted() {
			//Do nothing			
		}
		
	}
}
