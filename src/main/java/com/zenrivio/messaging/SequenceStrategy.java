package com.zenrivio.messaging;

import java.util.Collection;

import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.messaging.MessagingService.Registration;

/**
 * Tries channels in the collection's iteration order. With an empty collection, isAnyAvailable
 * returns false, findRegistration returns null and register throws "SERVICE_NOT_AVAILABLE".
 */
public class SequenceStrategy implements RegistrationStrategy {

	@Override
	public boolean isAnyAvailable(Collection<MessagingChannel> channels) {


		for (MessagingChannel channel : channels) {

			if(channel.isAvailable()){
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Registration findRegistration(Collection<MessagingChannel> channels) {

		Registration reg = null;
		for (MessagingChannel channel : channels) {

			if(channel.isAvailable()){
				
				// An available channel with no current registration does not stop the search, so a
				// later channel's registration can still be returned.
				reg = channel.getCurrentRegistration();
				if (reg != null)
					break;
			}
		}
		
		return reg;
	}

	@Override
	public Registration register(Collection<MessagingChannel> channels) throws Exception {

		Exception error = null;
		for (MessagingChannel channel : channels) {

			if (channel.isAvailable()) {
				
				try {

					// The first channel that registers successfully ends the loop. Later channels
					// are not tried.
					return channel.register();
					
				} catch (Exception e) {

					if (LogFacade.isLoggable("SequenceStrategy", Log.WARN)) {
						LogFacade.info("SequenceStrategy", channel.getName() + ".register()", e);
					}

					// Set the error if not set already
					if (error == null)
						error = e;
				}
			}
		}

		// The first failure is reported. For example, if A is unavailable, B throws E1 and C
		// throws E2, then E1 is thrown. When no channel was available at all,
		// "SERVICE_NOT_AVAILABLE" is thrown instead.
		if (error != null)
			throw error;
		else
			throw new Exception("SERVICE_NOT_AVAILABLE");
	}

	@Override
	public void initialize(Collection<MessagingChannel> channels) {
		
		for (MessagingChannel channel : channels) {

			channel.initialize4();
		}
	}
}
