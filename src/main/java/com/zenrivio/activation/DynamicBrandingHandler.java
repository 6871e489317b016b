/*
 * Reacts to the outcome of dynamic branding during activation. startBranding registers a branding
 * listener through ActivationManager, and handleBrandingError later reads the branding result and
 * picks the next step: a service reset and dialog, web verification, ActivationManager state 4, or
 * sending activation straight to the server. One shared instance holds the activity and managers;
 * it is built on the first getInstance call and replaced only after clearInstance.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class DynamicBrandingHandler {
    private static DynamicBrandingHandler sInstance;
    final ActivationActivity activity;
    Context appContext;
    ConfigManager configManager;
    ActivationManager brandingManager;
    RegistrationStorage registrationStorage;
    
    ActivationFlowHelper flowHandler;
    
    private BannerManager formHelper;
    
    private DynamicBrandingHandler(Context context, ActivationActivity activity) {
        this.appContext = context.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);      
        registrationStorage = RegistrationStorage.getInstance(appContext);
        this.activity = activity;
        this.brandingManager = ActivationManager.getInstance(appContext);
        this.flowHandler = ActivationFlowHelper.getInstance(appContext, activity);
        formHelper = BannerManager.getInstance(appContext, activity);
    }

    /**
     * Creates the instance on the first call; later context and activity arguments are ignored
     * until clearInstance.
     */
    public static synchronized DynamicBrandingHandler getInstance(final Context context, final ActivationActivity activity) {
        if (sInstance == null) {
            sInstance = new DynamicBrandingHandler(context, activity);
        }
        return sInstance;
    }
    
    public static void clearInstance() {
        sInstance = null;
    }
    
    private void initDynamicBranding() {
        LogFacade.debug("DynamicBrandingState","Init Dynamic Branding ...");
        brandingManager.registerBrandingListener(activity.getApplicationContext());
    }
    void startBranding() {
        initDynamicBranding();
    }
    
    /**
     * Codes are handled by value: 6 resets the ServiceManager and falls through to 1, which shows
     * dialog 4 and, when the feature check passes, finishes the activity and exits activation; 4
     * and 7 start web verification.
     */
    public void handleBrandingError() {
        int error = brandingManager.getBrandingResult();
        if(LogFacade.isLoggable("DynamicBrandingState", Log.DEBUG)) {
            LogFacade.debug("DynamicBrandingState", "handleBrandingError: " + error);
        }
        switch(error){
            case 6:                
                ServiceManager.getInstance(activity).reset();
                // fall through

            case 1:
                activity.showDialog(4);
                if (configManager.checkFeatureAvailable(activity)) {
                    activity.finish();
                    activity.exitActivation();
                }
                break;
                
            case 4:
            case 7:
                flowHandler.startWebVerification(activity);
                break;
                
            default:
                /* support various branding of no internet connection */
                if (!CommonPhoneUtils.isNetworkAvailable(flowHandler.activity) && activity.currentDisplayedScreenState != 4) {
                    formHelper.showDialog(activity, Constants.DialogID.ERROR_NO_INTERNET, false);
                }
                
                if(activity.currentDisplayedScreenState == 2) {
                    flowHandler.startWebVerification(activity);
                } else if (activity.currentDisplayedScreenState == 4) {
                    brandingManager.setState(4);
                } else {
                    if(LogFacade.isLoggable("DynamicBrandingState", Log.DEBUG)) {
                        LogFacade.debug("DynamicBrandingState", "mCurrentDisplayedScreenState " + activity.currentDisplayedScreenState);
                    }
                    // On other screens, a flow that is not web verification and is not on screen
                    // state 11 goes to state 4 when device details are needed or else sends
                    // activation without the PIN popup; the remaining cases start web
                    // verification.
                    if (!RegistrationStorage.getInstance(activity).isWebVerificationFlow() &&
                            activity.currentDisplayedScreenState != 11) {
                        LogFacade.debug("DynamicBrandingState", "Direct or act code flow. After dynamic branding error.");
                        if (brandingManager.needsDeviceDetails()) {
                            brandingManager.setState(4);
                        } else {
                            LogFacade.debug("DynamicBrandingState", "No device details needed. Proceed after dynamic branding error.");
                            brandingManager.sendActivationToServer(false);
                        }
                    } else {
                        //handle web verification
                        flowHandler.startWebVerification(activity);
                    }
                }
                break;
        }
        
    }
    
}
