package com.zenrivio.messaging;

import android.os.Bundle;

/**
 * Defines the service that the manager and the delegate both implement. It combines the observer
 * bookkeeping, the event entry points that channel handlers call, and the registration queries
 * that are answered through the strategy.
 */
public interface MessagingService {

	/**
	 * Pairs a channel type, such as "ADM", with the id that channel issued. The no-argument
	 * constructor leaves both fields null.
	 */
	class Registration {
		
		public String type;
		public String registrationId;
		
		public Registration() {}
		
		public Registration(String type, String regId) {
			
			this.type = type;
			this.registrationId = regId;
		}
	}
	
	public abstract void onUnregistered2(String type);

	public abstract void onMessage3(String type, Bundle data);

	public abstract void onRegistered2(String type, String regId);

	public abstract void unregisterObserver(MessageObserver observer);

	public abstract void registerObserver(MessageObserver observer);

	public abstract boolean isAvailable2();

	public abstract Registration getRegistrationId2();

	public abstract Registration register2()
			throws Exception;

}
