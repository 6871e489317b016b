package com.zenrivio.capability.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides an email address from the stored user email, falling back to device account names.
 */
public class EmailCapabilityImpl implements Inflater.Callback<Object>,EmailAddressProvider  {

	private final List<Capability> capabilities = new LinkedList<Capability>();
	
	public EmailCapabilityImpl(final Context context) {
		
	}

	public EmailCapabilityImpl(final Context context, final AttributeSet attrs) {
		
	}

	@Override
	public String getEmailAddress(Context context) {
		// The stored email is used whenever it is non-null and non-empty. Accounts are scanned
		// only when it is missing.
		String emailId = StateManager.getInstance(context).getUserEmail();
		
		if(null == emailId || emailId.length() == 0) {						
			// try to get email Id from google account
			String possibleEmail = "";		
			Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");

			for (Account account : googleAccounts) {
				// pick out the first valid email Id
				possibleEmail = account.name;
				// Only the first account name that passes StringUtils.isValidEmail is taken.
				// Invalid names are skipped and never returned.
				if(StringUtils.isValidEmail(possibleEmail)) {					
					emailId = possibleEmail;
					break;
				}
			}					
			
			// try to get email from other accounts
			if( emailId == null || emailId.length() == 0 ) {
				// Reached only when no Google account qualified. This scans every account type, so
				// Google accounts are checked again.
				googleAccounts = AccountManager.get(context).getAccounts();
				for (Account account : googleAccounts) {
					// pick out the first valid email Id
					possibleEmail = account.name;
					if(StringUtils.isValidEmail(possibleEmail)) {					
						emailId = possibleEmail;
						break;
					}
				}
			}
		}
		
		// Can still be null or empty when no email is stored and no account name qualifies.
		return emailId;
	}
	
	/**
	 * Method that adds an item to inflater.
	 * @param item Pointer to an item to add.
	 */
	@Override
	public void addChild(final Object item) {
		if (item instanceof EmailAddressProvider) {
			// The cast holds because EmailAddressProvider extends Capability.
			capabilities.add((Capability) item);
			LogFacade.debug("DeviceAdminCapabilityImpl", "addItem() " + item.getClass().getName());
		} else {
			if (LogFacade.isLoggable("DeviceAdminCapabilityImpl", Log.WARN))
				LogFacade.warn("DeviceAdminCapabilityImpl", "addItem() doens't support " + item.getClass().getName());
		}
	}

	@Override
	public boolean isUsable() {
		return true;		
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.Capability#getName()
	 */
	@Override
	public String getName() {
		return "mfe:EmailCapability";
	}


	/**
	 * This method is called when inflater ends inflating this class.
	 */
	@Override
	public void onInflateFinished() {		
	}
}
