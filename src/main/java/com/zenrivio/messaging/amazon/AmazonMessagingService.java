package com.zenrivio.messaging.amazon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.amazon.device.messaging.ADM;
import com.intel.android.logging.LogFacade;
import com.zenrivio.messaging.MessagingChannel;
import com.zenrivio.messaging.MessagingService.Registration;
import com.zenrivio.utils.ValueFuture;

public class AmazonMessagingService implements MessagingChannel {

	private ADM adm;
	private final Context context;

	public AmazonMessagingService(Context context, AttributeSet attributeSet) {

		this.context = context.getApplicationContext();
	}
	
	//Registration Callback call may arrive immediately and/or
	//async to ADM object startRegisteration() call.
	//Completion Registration call from AmazonMessageHandler will be done on
	//a different thread as that of startRegistration() call.
	private static ValueFuture<String> pendingRegistration;
	
	/**
	 * Only one ADM registration runs at a time. Concurrent callers share one future,
	 * startRegister() is called only by the first, and all block until completeRegistration().
	 */
	private static String startRegistrationAndWait(ADM adm) throws Exception {
		
		ValueFuture<String> future = null;
		
		//Make sure we have existing value future object
		// and start registeration if not already in progress
		synchronized (AmazonMessagingService.class) {
			
			if(pendingRegistration == null){
				pendingRegistration = new ValueFuture<String>();
				adm.startRegister();
			}
			
			future = pendingRegistration;
		}

		return future.get();
	}
	
	/**
     * completeRegistration() is called by AmazonMessageHandler when it receives
     * a registration related message from ADM and completes the pending
     * registration with the error, if any, or the new registration id.
     */
    static void completeRegistration(String error, String regId) {
    	
    	ValueFuture<String> future = null;
    	//Get the value future completion object
    	synchronized (AmazonMessagingService.class) {

    		future = pendingRegistration;
    		// Clearing the field before completing lets the next call start a fresh registration.
    		pendingRegistration = null;
		}

    	//If a registration is waiting on the future, this wakes it up
    	if (future != null) {
			
    		if(error == null)
    			future.set(regId);
    		else
    			future.setException(new Exception(error));
		}
    }

	@Override
	public String getName() {

		return "ADM";
	}

	@Override
	public boolean isAvailable() {

		// adm stays null until initialize4() succeeds, so a failed initialization leaves this
		// channel unavailable.
		return adm != null && adm.isSupported();
	}

	@Override
	public void initialize4() {

		try {

			// Create an instance of the ADM class.
			adm = new ADM(context);

			// Enable the ADM message receiver.
			PackageManager pm = context.getPackageManager();
			// The receiver is enabled here so ADM messages can reach the app once this channel is
			// in use.
			ComponentName abdReceiver = new ComponentName(context, AmazonMessageReceiver.class);
			pm.setComponentEnabledSetting(abdReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);

		}  catch (Throwable t) {
			
			LogFacade.verbose("AmazonMessagingService", "initialize()", t);
		}
	}

	@Override
	public Registration getCurrentRegistration() {
		
		Registration reg = null;
		if (isAvailable()) {

			String regId = adm.getRegistrationId();
			if (regId != null) {

				reg = new Registration("ADM", regId);
			}
		}

		return reg;
	}

	@Override
	public Registration register() throws Exception {

		if (!isAvailable())
			throw new Exception("SERVICE_NOT_AVAILABLE");
		
		//Start Async registeration and block until registraton
		//call back notify completed
		String regId = startRegistrationAndWait(adm);
		
		return new Registration("ADM", regId);
	}
}
