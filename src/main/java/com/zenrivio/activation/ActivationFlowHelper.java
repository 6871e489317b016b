/*
 * Drives phone-number activation and keeps the stored activation state up to date. A lazily
 * created singleton holds the application context plus the registration storage, activation
 * manager and config manager it works through. activateWithNumber normalizes and validates a
 * number, stores its parts and passes the full number to the activation manager.
 * refreshActivationState runs checkServerToken, which checks the install id, registration and EULA
 * suppression and may fall through to autoVerify and getSubscriptionInformation; the boolean
 * result sets both activation flags. startWebVerification launches the web activation screen
 * wrapped in a permission-guide intent, carrying the value stored by setTriggerId.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

/* ******************************************************************************
 *    Class ActivationFlowHelper 
 * ******************************************************************************
 */
public class ActivationFlowHelper {

	/**
	 * Log tag for every call here; the isLoggable checks at level 3 (debug) guard output that
	 * contains the install id and the full number.
	 */
	private final static String TAG = "ActivationFlowHelper";
	/**
	 * Stays set until clearInstance, so the fields keep whatever the first caller passed.
	 */
	private static ActivationFlowHelper instance = null;
    
	Context context;
	Activity activity;
	
	RegistrationStorage registrationStorage;
	ActivationManager subscriberStore;
	ConfigManager configManager;
	
    /**
     * Sent to the web activation screen as the "trigger_id" extra; setTriggerId keeps it
     * non-negative.
     */
    private int triggerId = 0;
	
	/* ********************************************************************
	 *      Methods
	 * ********************************************************************
	 */
	
	private ActivationFlowHelper(Context bContext, Activity aActivity)
	{
		// Only the application context is kept in the long-lived instance; the activity field is
		// still the one passed in.
		context = bContext.getApplicationContext();
		configManager = ConfigManager.getInstance(context);
		registrationStorage = RegistrationStorage.getInstance(context);
		subscriberStore = ActivationManager.getInstance(context);
		activity = aActivity;
	}
	
	public synchronized static ActivationFlowHelper getInstance(Context bContext, Activity aActivity)
	{
		// Later calls ignore their arguments and return the existing instance.
		if(instance == null)
		{
			instance = new ActivationFlowHelper(bContext, aActivity);
		}
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
    
    private final String getInstallId()
    {
		// The install id comes from key "iid" in the "branding.referrer" storage item, falling
		// back to the product config "install_id" when that is null or empty.
		StorageManagerDelegate smd = new StorageManagerDelegate(context);
		Storage s = (Storage) smd.getItem("branding.referrer");
		String iid = s.getString("iid", null);
		
		if(TextUtils.isEmpty(iid))
		{
			iid = ProductProperties.getConfigString(context, "install_id");
		}
		
		if(LogFacade.isLoggable(TAG, 3))
		{
			LogFacade.debug(TAG, "IID string = " + iid);
		}
		
		return iid;
    }

	/* ********************************************************************
	 * activateWithNumber
	 * * 
	 * Activate using number, store the registration data and pass the
	 * full number to the activation manager
	 * input local number, label, dial prefix
	 * returns: dialog id of the result
	 * * 
	 * ******************************************************************** */
	Constants.DialogID activateWithNumber(String strNumber, String label, String prefix)
	{
		Constants.DialogID retVal = Constants.DialogID.ACTIVATION_SUCCESS;
		
        // Numbers with a leading zero are rejected before anything is stored.
        if (CommonPhoneUtils.startsWithZero(strNumber))
        {
            LogFacade.debug(TAG, "ERROR ZERO PREFIX");
            retVal = Constants.DialogID.MSISDN_ZERO_PREFIX;
        }
        else
        {
            // Example: "555-1234" with prefix "1" becomes "5551234", then "15551234", then
            // "+15551234" below.
            strNumber = strNumber.replace("-", "");
            String numberWithPrefix = strNumber;
           
            if (prefix != ""){
                numberWithPrefix = prefix + strNumber;
            }          

    		if(LogFacade.isLoggable(TAG, 3))
    		{
    			LogFacade.debug(TAG, "fullNumber = " + numberWithPrefix);
    		}
    		
    		// we need to append + to the front of phone number if necessary
    		if (!numberWithPrefix.startsWith("+"))
    		{
    		    numberWithPrefix = "+" + numberWithPrefix;
    		}
    		
    		//Validation
    		if(!CommonPhoneUtils.isValidMsisdn(numberWithPrefix))
    		{
    			retVal = Constants.DialogID.MSISDN_ERROR;
    		}
    		else
    		{            
    			// Storage is written only after validation passes; the local number is saved
    			// without dashes or prefix, and only the prefixed form goes to the activation
    			// manager.
    			registrationStorage.setDialPrefix(prefix);
    	        registrationStorage.setPhoneLabel(label);
    	         
    			registrationStorage.setLocalNumber(strNumber);
    			subscriberStore.activateNumber(numberWithPrefix);
    		}
    }
    	
		return retVal;
	}
	
	public void setTriggerId(int i)
	{
		// A negative value such as -5 is stored as 0.
		triggerId = Math.max(0, i);
	}

	/* ********************************************************************
	 * startWebVerification
	 * * 
	 * Open Web activation page
	 * 
	 * ******************************************************************** */
	void startWebVerification(Activity activity)
	{
		LogFacade.debug(TAG, "Start manual web verification");

		// ask for explanation and permission if needed

        Intent i = QuaveVexIntents.ACTIVATE_ON_WEB
                .createIntent(activity.getApplicationContext());
        // Brings an already running web activation activity to the front instead of stacking a new
        // one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("trigger_id", triggerId);

		// The OOBE flag is copied only when the caller's intent has it true, while the MLS extras
		// are copied with defaults false and 0.
		if (activity != null && activity.getIntent() != null){
		    if(activity.getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false))
			i.putExtra("IS_OOBE_ACTIVATION", true);
		}
        
		if (activity != null && activity.getIntent() != null){
            i.putExtra("IS_MLS", 
            		activity.getIntent().getBooleanExtra("IS_MLS", false));
            i.putExtra("MLS_PROMO_SUM", 
            		activity.getIntent().getIntExtra("MLS_PROMO_SUM", 0));
		}
		
        // The web intent travels as the "intent" extra of this permission-guide intent, which is
        // what is started; the result comes back to the activity with request code 1000.
        Intent permissionIntent = IntentFactory.createIntent(activity,
                "mcafee.intent.action.reg_permission_guide");
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        permissionIntent.putExtra("intent", i);
        activity.startActivityForResult(permissionIntent,
                1000);
	}

	boolean isRegistrationComplete(String strServerToken)
	{
		// the token is not used, only the stored registration state is checked
		return registrationStorage.isRegistered();
	}
	
	boolean checkServerToken()
	{
		LogFacade.debug(TAG, "checkServerToken");
		
		Constants.DialogID retVal = Constants.DialogID.ACTIVATION_SUCCESS;
		

		String installId = getInstallId();
		// An install id of "0" or empty counts as missing, and the false result makes
		// refreshActivationState clear both flags.
		if(installId == null || installId.compareToIgnoreCase("0") == 0 || installId.compareToIgnoreCase("") == 0)
		{
			retVal = Constants.DialogID.ACTIVATION_MISSING_OR_INVALID_INSTALLID;
			LogFacade.debug(TAG, "Invalid or missing server token");
			return false;
		}
		
		// Unregistered with the EULA not suppressed returns true at once without autoVerify;
		// otherwise the result comes from autoVerify.
		if(!isRegistrationComplete(installId) && !configManager.isEulaSuppressed())
		{
			return true;
		}		
			
		return autoVerify();
	}
	
	boolean getSubscriptionInformation()
	{
		LogFacade.debug(TAG, "getSubscriptionInformation ");
		
		String info = registrationStorage.getSubscriptionInfo();
		if(LogFacade.isLoggable(TAG, 3))
		{
			LogFacade.debug(TAG, "getSubscriptionInformation " + info);
		}
				
		// In the flex configuration the stored subscription type is reapplied and marked valid,
		// and the method goes on to return true whatever info holds.
		if(configManager.isFlex())
		{
			registrationStorage.setSubscriptionType(registrationStorage.getStoredSubscriptionType());
			registrationStorage.setSubscriptionValid(true);
		}
		else if(TextUtils.isEmpty(info) &&
				(registrationStorage.hasSkuUrl() || !registrationStorage.isMlsPromoSet() || !registrationStorage.hasCameraAttempts()))
		{
			// Reached when info is empty and a SKU URL exists, the MLS promo is unset or there are
			// no camera attempts; pending is cleared and false returned.
			registrationStorage.setSubscriptionPending(false);
			return false;
		}
		
		// the result of this check does not affect the ISP build flag below
		if(!registrationStorage.hasSkuUrl() && 
				registrationStorage.isMlsPromoSet() && registrationStorage.hasCameraAttempts()){
		}
		
        try{
            // Every path reaching here sets IS_ISP_BUILD to "true"; a config exception is only
            // logged, so true is still returned.
            configManager.setConfigValue(ConfigManager.Configuration.IS_ISP_BUILD, "true");
        }catch(UseConfigSpecificMethod e){
			LogFacade.verbose(TAG, "getSubscriptionInformation()", e);
        }            		
		
		return true;
	}

	
	boolean autoVerify()
	{
		Constants.DialogID retVal = Constants.DialogID.ACTIVATION_SUCCESS;
		
		// Short-circuit evaluation means getSubscriptionInformation and its storage writes run
		// only when trial notifications are enabled.
		if(registrationStorage.isTrialNotificationEnabled() && getSubscriptionInformation())
		{
			LogFacade.debug(TAG, "autoVerify");
			return true;
		}
		
		return false;
	}

	void refreshActivationState()
	{
		// Started and finished are always set together to the same value.
		if(checkServerToken())
		{
			registrationStorage.setActivationStarted(true);
			registrationStorage.setActivationFinished(true);
		}
		else
		{
			registrationStorage.setActivationStarted(false);
			registrationStorage.setActivationFinished(false);
		}
	}
}
