package com.zenrivio.capability.email;

import android.content.Context;

import com.zenrivio.capability.Capability;

/**
 * email address provider Capability interface.
 * 
 */
public interface EmailAddressProvider extends Capability {
	/**
	 * @brief get the user's email address
	 * @return email address
	 */
	String getEmailAddress(Context context);
	
}
