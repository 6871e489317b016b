/*
 * A single push channel that can report its name and availability, initialize itself, return its
 * current registration and register.
 */
package com.zenrivio.messaging;

import com.zenrivio.messaging.MessagingService.Registration;

public interface MessagingChannel {

	public String getName();
	
	public boolean isAvailable();
	
	public void initialize4();

	public Registration getCurrentRegistration();
	
	public Registration register() throws Exception;
}
