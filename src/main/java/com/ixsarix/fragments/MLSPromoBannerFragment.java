/*
 * Shows a promotional banner and launches an activation page, based on a stored promo state, the
 * threat count and scan progress. On start it fetches the threat and scan managers and registers a
 * scan listener. A finished scan labelled DeviceScanInitial may launch the page, and
 * refreshFragment does the same when the initial scan has already finished with no threats. Banner
 * visibility follows shouldDisplayBanner, which also writes promo state 2. A banner tap hides it
 * and tries the page, and only that path shows the no-internet dialog (id 1). The listener is
 * removed in onStop, and a footer is shown and hidden around the view's lifetime.
 */
package com.ixsarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.R;
import com.zenrivio.utils.InitScanManager;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.WSStateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class MLSPromoBannerFragment extends BannerFragment {

	private final String logTag = MLSPromoBannerFragment.class
			.getSimpleName();
	
	private ThreatManager threatManager;
	private DeviceScanManager deviceScanManager;
    /**
     * Set to true whenever a scan finishes while the fragment is attached, and never reset in this
     * class. Once set, it stops refreshFragment from also launching the page.
     */
    private boolean mlsScanTriggered;

	private DeviceScanManager.DeviceScanListener scanListener = new DeviceScanManager.DeviceScanListener() {

		@Override
		public void onScanStarted(DeviceScanManager.ScanEvent scanEvent) {

		}

		@Override
		public void onScanFinished(DeviceScanManager.ScanEvent scanEvent,
				int resultCode, List<ScanResult> programList) {
			// Callbacks are ignored while the fragment is detached, because the checks below need
			// an activity.
			if (getActivity() != null) {
				mlsScanTriggered=true;
				String trigger="unknown";
				// A label exists only when the request is a ScanJob. Other requests keep "unknown"
				// and so never trigger the page.
				if(scanEvent.getRequest() instanceof ScanJob){
					trigger=((ScanJob)scanEvent.getRequest()).label;
				}
				// 3 matches Android's DEBUG log priority.
				if(LogFacade.isLoggable(logTag, 3)) {
					LogFacade.debug(logTag,  " : OnFinish : MLS Display state: "
							+ getMlsDisplayState() + " threat count: " + getThreatCount() + "Trigger: "+trigger);
				}

				// Only continue with the MLS activation page below
				// if the scan was initiated by the initial scan.
				if (shouldPromptMls()&&trigger.equals("DeviceScanInitial")) {
					showMlsActivationPage(false);
				}
			}
		}

		@Override
		public void onObjectScanning(DeviceScanManager.ScanEvent scanEvent, ScanObj scanObj) {
		}

		@Override
		public void onScanStopped(DeviceScanManager.ScanEvent scanEvent) {
		}

		@Override
		public void onThreatFound(DeviceScanManager.ScanEvent scanEvent, ScanResult threatEntry) {
		}


		@Override
		public
		void onObjectScanned(DeviceScanManager.ScanEvent scanEvent,
				ScanObj scanObj, int level) {
		}
    };
    
    private int getThreatCount(){
    	// Returns -1 when the threat manager is missing, so every zero-threat check fails instead
    	// of assuming there are no threats.
    	int count = -1;
    	if(threatManager != null){
    		count = threatManager.getThreatCount();
    	}
    	return count;
    }
    
    private void showMlsActivationPage(boolean isMarketEvaluate){
    	// Offline, the error dialog appears only for a user tap (isMarketEvaluate true). Automatic
    	// attempts return silently and leave the promo state unchanged.
    	if(!CommonPhoneUtils.isNetworkAvailable(getActivity())){
    		if(isMarketEvaluate)
    		{
    			showDialog(1);
    		}
    	}else{
    		StateManager stateManager = StateManager.getInstance(getActivity());
    		//Do not display the promo page if the user is already registered.
    		if(!UserProperties.getBoolean(getActivity(), "user_registered")
    				&& WSStateManager.getInstance(getActivity()).getActivationPreviousDisplayedState() != 4){
    			stateManager.setMlsPromoState(3);
    			stateManager.setMlsPromoLaunchCount(0);
    			int MlsPromoDisplayedCount=stateManager.getMlsPromoDisplayedCount();
    			MlsPromoDisplayedCount++;
    			stateManager.setMlsPromoDisplayedCount(MlsPromoDisplayedCount);
    			ActivationPageLauncher.getInstance().launch(true);
    			if(LogFacade.isLoggable(logTag, 3)) {
					LogFacade.debug(logTag, "callMLSActivationPage, MlsPromoDisplayedCount: " + MlsPromoDisplayedCount);
				}
    		} else {
    			stateManager.setMlsPromoState(5);
    		}
    	}
    }
    
    private int getMlsDisplayState(){
    	return StateManager.getInstance(getActivity()).getMlsPromoState();
    }
    
    private void refreshFragment(){
    	int initScanStatus = InitScanManager.getInstance(getActivity()).getScanFlag();
    	int threatCount = getThreatCount();
    	int currentState = getMlsDisplayState();
    	// All must hold: zero threats, promo state 1, no scan finished since this fragment started
    	// listening, and an initial scan flag of 2 or 3.
    	if(threatCount == 0 && currentState==1 && !mlsScanTriggered
    			&& (initScanStatus==3 || initScanStatus==2))
    	{
    		//No prompt will be given.
    		showMlsActivationPage(false);
    	}
    	boolean shouldDisplayBanner = shouldDisplayBanner();
    	// setHidden is called only when the current hidden state disagrees. For example, a banner
    	// that should display but is hidden gets shown.
    	if(shouldDisplayBanner == isHidden()) {
			setHidden(!shouldDisplayBanner);
    	}

		if(LogFacade.isLoggable(logTag, 3)) {
			LogFacade.debug(logTag, "RefreshFragment: MLS Display state: " + currentState + " threat count: " + threatCount + " initScanStatus: " + initScanStatus + " isMlsPromoVirusScanTriggered: " + mlsScanTriggered + "ShouldDisplayBanner: " + shouldDisplayBanner);
		}
    }
    
    @Override
	protected void initializeAttrs(Context ctx) {
    	super.initializeAttrs(ctx);
        bannerGroup = "mlspromo";
        featureName = "mlspromobanner";
        
        layoutId = R.layout.mls_promo_banner;
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // No dialog is built while the activity is finishing; null is returned.
        if (getActivity().isFinishing()) {
            return null;
        }

        // The base result is discarded. Only id 1 gets a message, so every other id returns null.
        super.onCreateDialog(id);

        String errorMsg = "";
        switch (id) {
            case 1:
                errorMsg = getString(R.string.ws_error_no_internet);
                break;

            default:
                break;
        }

        Dialog dlg = null;

        if (!TextUtils.isEmpty(errorMsg)) {
            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(getActivity()).setTitle(StateManager.getInstance(getActivity()).getApplicationName())
                    .setMessage(errorMsg).setPositiveButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dlg = builder.create();

	        // The back key dismisses the dialog explicitly, because id 1 is made non-cancelable
	        // below. Returning false leaves the key event unconsumed.
	        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			        switch (keyCode) {
				        case KeyEvent.KEYCODE_BACK:
					        dialog.dismiss();
					        break;
				        default:
					        break;

			        }
			        return false;
		        }
	        });

            if (id == 1) {
                dlg.setCancelable(false);
            }
        }
        
        return dlg;
    }
    
    public boolean shouldDisplayBanner(){
    	boolean lShouldDisplayBanner = false;
    	int currentState = getMlsDisplayState();
    	int threatCount = getThreatCount();
    	// The banner needs an unregistered user, a previous activation display state other than 4,
    	// zero threats and promo state 4 or 2. A positive answer also writes state 2, so state 4
    	// becomes 2 after the first check.
    	if(!UserProperties.getBoolean(getActivity(), "user_registered")
    			&& WSStateManager.getInstance(getActivity()).getActivationPreviousDisplayedState() != 4
				&& threatCount == 0  && (4 == currentState
				|| 2 == currentState)) {
    		lShouldDisplayBanner = true;
            StateManager.getInstance(getActivity()).setMlsPromoState(2);
        }
    	return lShouldDisplayBanner;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Tapping anywhere on the banner hides it and makes a user-initiated attempt to open the
		// page.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setHidden(true);
				showMlsActivationPage(true);
			}
		});

		int currentState = getMlsDisplayState();
		// For promo states 1, 4 and 2, footer 5 is shown by posting to the UI thread with the
		// attached BaseActivity.
		if(currentState == 1  ||
				currentState == 4  ||
				currentState == 2) {
			UIThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					(( BaseActivity)getActivity()).showFooter(5, R.layout.mls_promo_banner_activity);
				}
			});
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hiding footer 5 is also posted, so it runs after this callback returns.
		UIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				(( BaseActivity)getActivity()).hideFooter(5);
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();
		if (LogFacade.isLoggable(logTag, 3)) {
			LogFacade.debug(logTag,
					"onStart");
		}

		// Both managers are fetched on every start and may be null; the null checks here and in
		// getThreatCount cover that.
		threatManager = (ThreatManager) SdkRegistry.getInstance(getActivity()).getManager(
				"sdk:ThreatMgr");
		deviceScanManager=(DeviceScanManager) SdkRegistry.getInstance(getActivity()).getManager(
				"sdk:DeviceScanMgr");
		if(deviceScanManager != null){
			deviceScanManager.registerScanListener(scanListener);
		}
		// Runs after the listener is registered, so a scan finishing later still reaches the
		// listener.
		refreshFragment();

	}
	
	@Override
	public void onStop(){
		super.onStop();
		if (LogFacade.isLoggable(logTag, 3)) {
			LogFacade.debug(logTag,
					" : OnStop : MLS Display state: " + getMlsDisplayState()
							+ " threat count: " + getThreatCount());
		}
		if(deviceScanManager != null){
			deviceScanManager.unregisterScanListener(scanListener);
		}	
		
	}

	public boolean shouldPromptMls()
	{
		boolean shouldPrompt=false;
		int currentState=getMlsDisplayState();
		int threatcount=getThreatCount();
		
		// A prompt needs zero threats and promo state 1 or 2. State 4 can show the banner but
		// never prompts.
		if(threatcount == 0  && (1 == currentState
				|| 2 == currentState)) {

			shouldPrompt=true;
		}
		
		return shouldPrompt;
	}
}
