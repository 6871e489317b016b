/*
 * Two contacts-related lookups: the setup email address from the email capability registered with
 * ServiceManager, and the _ID of the last row in the ContactsContract contacts table. Neither
 * method keeps state, and the contacts cursor is closed before the id is returned.
 */
package com.ixsarix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.zenrivio.capability.CapabilityLookup;
import com.zenrivio.capability.email.EmailAddressProvider;

public class Sdk5Utils {

    public static String getSetupEmailAddress(Context _context) {
        ServiceManager serviceManager = ServiceManager.getInstance(_context);
        CapabilityLookup capabilityLookup;
        // Both lookups use a string key and cast the result to the expected interface; if a
        // different type is registered under that key, a ClassCastException reaches the caller.
        capabilityLookup = (CapabilityLookup) serviceManager.findService("mfe:CapabilityManager");
        EmailAddressProvider emailAddressProvider = (EmailAddressProvider) capabilityLookup
                .getCapability("mfe:EmailCapability");
        String retval = emailAddressProvider.getEmailAddress(_context);
        // The address itself is written to the debug log when DEBUG is loggable under the
        // SDK5Utils tag.
        if (LogFacade.isLoggable("SDK5Utils", Log.DEBUG))
        	LogFacade.debug("SDK5Utils", "getSetupEmailAddress : email" +retval);
        return retval;
    }

    public static int getLastContactId(Context context) {
        int index = 0;
        ContentResolver contentResolver = context.getContentResolver();
        // All columns, with no filter or sort order, so the last row follows the provider's
        // default order and need not have the largest _ID.
        Cursor contactCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        try {
            boolean dataPresent = false;

            if (contactCursor != null) {
                dataPresent = contactCursor.moveToLast();
                if( LogFacade.isLoggable( "SDK5Utils", Log.DEBUG))
		    		LogFacade.debug( "SDK5Utils", "Has Rows = "+dataPresent+ " Number of Rows = "+contactCursor.getCount());
                if (dataPresent)
                    index = (int) contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                if( LogFacade.isLoggable( "SDK5Utils", Log.DEBUG))
                  		LogFacade.debug( "SDK5Utils", "index "+ index);
            } else {
            	LogFacade.debug( "SDK5Utils", "index null cursor");
            }

        } finally {
            if (contactCursor != null)
                contactCursor.close();
        }
        // Returns 0 both for an empty table and for a null cursor; the return comes after finally,
        // so the cursor is already closed.
        return index;
    }

}
