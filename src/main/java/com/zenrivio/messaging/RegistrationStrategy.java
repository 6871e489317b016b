package com.zenrivio.messaging;

import com.zenrivio.messaging.MessagingService.Registration;

import java.util.Collection;

/**
 * Decides across a collection of channels whether any is usable, which registration to report and
 * how to register. initialize prepares every channel before the others are called.
 */
public interface RegistrationStrategy {

	public boolean isAnyAvailable(Collection<MessagingChannel> channels);
	
	public Registration findRegistration(Collection<MessagingChannel> channels);
	
	public Registration register(Collection<MessagingChannel> channels) throws Exception;
	
	public void initialize(Collection<MessagingChannel> channels);
}
