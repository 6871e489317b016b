/*
 * Produces vCard-based backup payloads for individual contacts. loadContact queries the contact
 * row by id, reads its vCard through a ContactCursorHelper that it reuses across calls, and wraps
 * the text in a small XML record with buildContactXml. If a latest contact id is stored and an
 * unsafe SIM insertion time is set, it returns null for contacts newer than that id.
 */
package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;

import com.intel.android.logging.LogFacade;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.dataStorage.AppConfigStore;

public class ContactsBackup extends BaseBackup {
    private static final String LOG_TAG = "ContactsBackup";

    /**
     * Created lazily on the first contact that is found, then rebound with reset for each later
     * contact so one helper serves every call.
     */
    ContactCursorHelper contactsHelper = null;

    public ContactsBackup (Context context, BackupCallback bmCallback) {
        super(context, bmCallback);
        dataType = DataTypes.CONTACTS;
    }

    /**
     * Ids are passed through unchanged, so item ids used elsewhere are the provider's own row ids.
     */
    @Override
    int toContactId(int id) {
    	// there is no mapping between id in content provider and row id
    	return id;
    }

    @Override
    public String loadContact (int item) {
        // Load vcard for a particular contact
        String json = null;
        Cursor cursor = contentResolver.query(dataType.mUri, null, "people._id=" + item, null, null);
        if (cursor != null){
        	// Read before the cursor is consulted so that the cutoff check after close still
        	// applies when the row is missing, in which case the result is already null.
        	long latestContactId = AppConfigStore.initBuddyUri(context).getLatestContactId();
        	if(cursor.moveToFirst()) {
                if (contactsHelper == null) {
                    contactsHelper = new ContactCursorHelper(cursor, contentResolver);
                } else {
                    contactsHelper.reset(cursor, contentResolver);
                }
                json = buildContactXml(item,contactsHelper.getVcard());
                
            }
        	cursor.close();
        	// Both conditions must hold: a stored id of -1 or an insertion time of 0 disables the
        	// cutoff. For example, with a stored id of 120, item 121 yields null while item 120
        	// keeps its record.
        	if(latestContactId != -1 && unsafeSimInsertedTime != 0) {
        		if (item > latestContactId) {
        			if(LogFacade.isLoggable(LOG_TAG, 3)) 
        				LogFacade.debug(LOG_TAG, "Contacts not backed up after unsafe sim was inserted at " + unsafeSimInsertedTime);
        			json = null;
        		}
        	}          
        }
        return json;
	}
    
    /**
     * Builds a fixed four-element record: the id, the literal format vcard, and the vCard text
     * inserted as given.
     */
    protected String buildContactXml(int itemId, String vcardText){
    	StringBuilder sb = new StringBuilder(300);
    	sb.append("<Contact>\n");
    	sb.append("<Id>").append(itemId).append("</Id>\n");
    	sb.append("<Format>vcard</Format>\n");
    	sb.append("<Text>").append(vcardText).append("</Text>\n");
    	sb.append("</Contact>\n");
    	return sb.toString();
    }

}
