/*
 * Looks up the messaging service registered as "mfe.messaging" once in the constructor and
 * forwards every call to it. If the lookup finds nothing, each call logs a warning and falls back.
 * The void methods do nothing, isAvailable2 returns false, getRegistrationId2 returns null, and
 * register2 throws "SERVICE_NOT_AVAILABLE". Because the lookup happens only at construction,
 * callers such as the retry task create a fresh delegate for each use and so see the lookup result
 * at that time.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public final class MessagingDelegate implements MessagingService {

	private final MessagingService service;
	
	public MessagingDelegate(Context context) {
		
		service = (MessagingService) ServiceManager.getInstance(context).findService("mfe.messaging");
		if(service == null){
			
			LogFacade.warn("MessagingManagerDelegate", "Implementation not found.");
		}
	}

	@Override
	public void registerObserver(MessageObserver observer) {

		if (service != null) {
			
			service.registerObserver(observer);
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "registerMessagingObserver() do nothing.");
		}
	}

	@Override
	public void onUnregistered2(String type) {

		if (service != null) {
			
			service.onUnregistered2(type);
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "onUnregistered() do nothing.");
		}
	}

	@Override
	public void onMessage3(String type, Bundle data) {

		if (service != null) {
			
			service.onMessage3(type, data);
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "onMessage() do nothing.");
		}
	}

	@Override
	public void onRegistered2(String type, String regId) {

		if (service != null) {
			
			service.onRegistered2(type, regId);
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "onRegistered() do nothing.");
		}
	}

	@Override
	public void unregisterObserver(MessageObserver observer) {

		if (service != null) {
			
			service.unregisterObserver(observer);
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "unregisterMessagingObserver() do nothing.");
		}
	}

	@Override
	public boolean isAvailable2() {

		if (service != null) {
			
			return service.isAvailable2();
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "isAvailable() returing false.");
		}
		
		return false;
	}

	@Override
	public Registration getRegistrationId2() {

		if (service != null) {
			
			return service.getRegistrationId2();
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "getRegistrationId() returing null.");
		}
		
		return null;
	}

	@Override
	public Registration register2() throws Exception {

		if (service != null) {
			
			return service.register2();
			
		}else{

			LogFacade.warn("MessagingManagerDelegate", "register() throwing exception.");
			// Unlike the other methods, registration fails loudly here. The retry strategy's task
			// relies on catching this exception.
			throw new Exception("SERVICE_NOT_AVAILABLE");
		}
	}
}
