/*
 * Backs up contacts through the ContactsContract API. countContacts and countNewData walk every
 * raw contact and ask FileUploadManager whether each one is eligible. Each raw contact that is not
 * eligible is recorded in parsedContacts under its aggregate contact id, so the count is a number
 * of distinct contacts. loadContact exports a contact's vCard by lookup key and re-decodes its
 * bytes under one of two character sets, then wraps the text with the inherited buildContactXml.
 * The static hasGoogleAccount flag is set only by the two counting passes, so loadContact's
 * lookup-key rewrite depends on a count having run earlier in the process.
 */
package com.ixsarix.backup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.intel.android.logging.LogFacade;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.dataStorage.AppConfigStore;

import java.io.FileInputStream;

public class VcardContactsBackup extends ContactsBackup {
    private static final String LOG_TAG = "Contacts2Backup";

	/**
	 * Static and shared by all instances. It is reset at the start of each non-empty counting pass
	 * and set once any raw contact has account type com.google, compared without regard to case.
	 */
	private static boolean hasGoogleAccount = false;
	private static final String deviceModel = Build.MODEL;

    protected VcardContactsBackup(Context context, BackupCallback bookmarkCallback) {
		super(context, bookmarkCallback);
	}

	@Override
    public int countContacts() {
        int result = 0;
        // Columns are read by position: 0 raw id, 1 aggregate contact id, 2 version, 3 account
        // name, 4 account type. Changing this projection's order breaks every getInt and getString
        // below.
        Cursor cursor = contentResolver.query(android.provider.ContactsContract.RawContacts.CONTENT_URI, 
        		new String[] {android.provider.ContactsContract.RawContacts._ID,
        						android.provider.ContactsContract.RawContacts.CONTACT_ID,
        						android.provider.ContactsContract.RawContacts.VERSION, 
        						android.provider.ContactsContract.RawContacts.ACCOUNT_NAME,
        						android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE}, 
        		null, null, null);
        String accountType = "", currentNumber = "";
        boolean addToParsedContacts = false;
        // Cleared up front so the map only reflects this pass; a null cursor therefore leaves it
        // empty and the method returns 0.
        parsedContacts.clear();

    	if (cursor != null){
    		try
			{
    			if (cursor.moveToFirst()){
    				
    				hasGoogleAccount = false;
            		while (!cursor.isAfterLast()){
            			try{
                			int rcId = cursor.getInt(0);
                			accountType = cursor.getString(4);
                			if(LogFacade.isLoggable(LOG_TAG, 3)) 
    	                		LogFacade.debug(LOG_TAG, "Got C, accountType: "+accountType);
                			if(!hasGoogleAccount && "com.google".equalsIgnoreCase(accountType))
                				hasGoogleAccount = true;
                			// SIM-backed raw contacts are matched by any account type containing
                			// sim, in any case. Their eligibility key is the first phone row's
                			// number concatenated with the display name; a missing column
                			// contributes an empty string.
                			if(accountType != null &&
                					accountType.toLowerCase().contains("sim")) {
                					
                					Cursor tempCursor = contentResolver.query(Data.CONTENT_URI,
                							new String[] {Data._ID, Email.DATA, Data.DISPLAY_NAME},
                							Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
                							new String[] {String.valueOf(rcId)}, null);
                					if(tempCursor != null) {
                						if(tempCursor.moveToNext()) {
                							String number = ""; String dispName = "";
                							if(!tempCursor.isNull(1))
                								number = tempCursor.getString(1);
        										
                							if(!tempCursor.isNull(2))
                								dispName = tempCursor.getString(2);
                							
                							tempCursor.close();
                							
        									currentNumber = number + dispName;
        									addToParsedContacts = FileUploadManager.isNumberEligible(dataType.mnType, currentNumber);
                						}
                						else {
                							// A SIM contact with no phone row, or any non-SIM
                							// contact, falls back to column 2, the raw contact
                							// version, checked together with the raw id.
                							currentNumber = cursor.getString(2);
                							addToParsedContacts = FileUploadManager.isContactEligible(rcId, dataType.mnType, currentNumber);
                							tempCursor.close();
                						}
                					}
                				}
    	                	else{
                				currentNumber = cursor.getString(2);
    	                		addToParsedContacts = FileUploadManager.isContactEligible(rcId, dataType.mnType, currentNumber);	
    	                	}
                			int cId = cursor.getInt(1);
                			// A raw contact with no aggregate id (0 or less) is never recorded.
                			// Records are prefixed parse:, and when a contact already has a record
                			// the old one is appended after || without its six-character parse:
                			// prefix. For example, raw 12 with version 3 and then raw 14 with
                			// version 1 under contact 5 give parse:14::1||12::3.
                			if(cId > 0 && !addToParsedContacts){
                				currentNumber = "parse:" + rcId + "::" + currentNumber;
	                			Integer intUserID = Integer.valueOf(cId);
	                			if(parsedContacts.get(intUserID) != null)
		    	                	currentNumber = currentNumber + "||" + 
		    								parsedContacts.get(intUserID).substring(6);
	                			parsedContacts.put(intUserID, currentNumber); 
                			}
            			}catch(Exception ex){
            				// Any failure on one row is logged and skipped; the moveToNext below
            				// still runs, so the loop cannot stall on a bad row.
            				LogFacade.warn(LOG_TAG,"Error in parsing contact id",ex);
            			}
	                	cursor.moveToNext();
            			
            		}
    			}
    			// Counts distinct aggregate contacts holding at least one ineligible raw contact,
    			// not raw rows.
    			result = parsedContacts.size();
			}
			finally
			{
				cursor.close();
			}
    	} else {
    		LogFacade.debug(LOG_TAG, "found no contacts....");
    	}
        return result;
    }
	
	@Override
	public String loadContact(int contactId) 
	{
		String json = null;
		String LOOK_UP_STRING;
        // Load vcard for a particular contact
		Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, 
									new String[] {Contacts.LOOKUP_KEY}, 
									Contacts._ID + "=" + contactId, null, null);
		if (cursor != null){
			// Fetched before the cursor is read so the cutoff check after the finally block still
			// applies when the contact is missing or its vCard export fails.
			long latestContactId = AppConfigStore.initBuddyUri(context).getLatestContactId();
			try{
					
			    if(cursor.moveToFirst()) {
			    	LOOK_UP_STRING = cursor.getString(0);
			        if(LogFacade.isLoggable(LOG_TAG, 3)) 
                        LogFacade.debug(LOG_TAG, "Build.MODEL = "+deviceModel+", isGoogleAccount = "+hasGoogleAccount);
                    // The check reads the second character but replaces from the first. A key
                    // shorter than two characters throws here, and the catch keeps the unmodified
                    // key.
                    try{
                        // On Galaxy Nexus / Nexus 7 with a Google account, rewrite the lookup key's first character
                        if(("Galaxy Nexus".equalsIgnoreCase(deviceModel) || "Nexus 7".equalsIgnoreCase(deviceModel)) 
                                && hasGoogleAccount && 'r' == LOOK_UP_STRING.charAt(1))
                        {
                            if(LogFacade.isLoggable(LOG_TAG, 3)) 
                                LogFacade.debug(LOG_TAG, "taking work around approach, lookupKey = "+LOOK_UP_STRING);
                            LOOK_UP_STRING = "3815"+LOOK_UP_STRING.substring(1);
                        }
                        
                    }catch(Exception ex) {
                        LogFacade.warn(LOG_TAG,"workaround failed... go with default behaviour",ex);
                    }
			        final Uri LOOK_UP_URI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, LOOK_UP_STRING);
			        
                        if(LogFacade.isLoggable(LOG_TAG, 3))
                        	LogFacade.debug(LOG_TAG, "createMetaData.lookupKey = "+LOOK_UP_STRING);
				        FileInputStream fis;
	        			AssetFileDescriptor fd=null;
	        			try{
	        				// Opens the provider's vCard export for this lookup key. Any failure
	        				// from here on is caught below and leaves the result null, apart from
	        				// the later cutoff check.
	        				fd = this.context.getContentResolver().openAssetFileDescriptor(LOOK_UP_URI, "r");
	        				fis = fd.createInputStream();
	        				// The buffer is sized from available() and filled by a single read, so
	        				// the vCard text is taken to be whatever the stream reports as
	        				// immediately readable.
	        				byte[] bytes = new byte[fis.available()];
	           				fis.read(bytes);
	           				// ISO-8859-1 maps every byte to one character, so the ASCII markers
	           				// below can be searched for whatever the real encoding is.
	           				final String vcfString = new String(bytes, "ISO-8859-1");
	           				boolean hasKana = false;
	           				// Shift_JIS decoding is chosen only for version 2.1 cards that contain
	           				// at least one of these three CRLF-prefixed properties; every other
	           				// card is decoded as UTF-8.
	           				if(vcfString.contains("VERSION:2.1")){
	           					final String vars[] = {"\r\nX-GNO:", "\r\nX-GN:", "\r\nX-REDUCTION:"};
	           					for(String var : vars){
	           						if(vcfString.contains(var)){
	           							hasKana = true;
	           							break;
	           						}
	           					}
	           				}
	           				String str;
	           				if(hasKana){
	           					str = new String(bytes, "SHIFT_JIS");
	           					// The charset label is renamed only when the card has no
	           					// quoted-printable part, so the label on the re-decoded text
	           					// matches its new form.
	           					if(str.contains("SHIFT_JIS") && !str.contains("ENCODING=QUOTED-PRINTABLE")) 
	           						str = str.replace("SHIFT_JIS", "UTF-8");
	           				}
	           				else
	        					str = new String(bytes, "UTF-8");
	               			
	               			LogFacade.debug(LOG_TAG, str);
	               			json = buildContactXml(contactId, str);	               			
	        				if(fd != null) 
	        					fd.close();
	        			} catch(Exception e){
	        				LogFacade.warn(LOG_TAG,"Error in getting vcard",e);
	        			}
			    }
			}finally{
				cursor.close();
			}
			
			// Same cutoff as the parent class: only when a stored id exists (not -1) and an
			// insertion time is set (not 0) are contacts with a larger id dropped to null.
			if(latestContactId != -1 && unsafeSimInsertedTime != 0) {
				
				if (contactId > latestContactId) {
					if(LogFacade.isLoggable(LOG_TAG, 3)) 
		    			LogFacade.debug(LOG_TAG, "Contacts not backed up after unsafe sim was inserted at " + unsafeSimInsertedTime);
		    		json = null;
				}
			}
		}
		return json;
   	}
	
	@Override
	public void countNewData(){
		Cursor cursor = null;
    	if(LogFacade.isLoggable(LOG_TAG, 3)) 
    		LogFacade.debug(LOG_TAG, "Getting new data count for " + dataType);
		// Statistics are marked not ready and the state is published before the query, so
		// observers see GETTING_STATS for the whole pass.
		backupState = BackupState.GETTING_STATS;
		statsReady = false;
		publishState();
		cursor = contentResolver.query(android.provider.ContactsContract.RawContacts.CONTENT_URI, 
				new String[] {android.provider.ContactsContract.RawContacts._ID,
						android.provider.ContactsContract.RawContacts.CONTACT_ID,
						android.provider.ContactsContract.RawContacts.VERSION, 
						android.provider.ContactsContract.RawContacts.ACCOUNT_NAME,
						android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE}, 
				null, null, null);
		String accountType = "", currentNumber = "";
		boolean addToParsedContacts = false;
		parsedContacts.clear();
		progress.reset();
		
		if (cursor != null){
			// Reports progress against the raw-contact row count, not the final contact count, and
			// is called again at each row.
			updateProgress(0, cursor.getCount(), 0, 50);
			if (cursor.moveToFirst())
			{
				hasGoogleAccount = false;
				// Cancellation is checked once per row; a cancelled pass stops early but still
				// stores the partial map size as totalCount.
				while (!cursor.isAfterLast() && !progress.isCancelled()){
            		updateProgress(cursor.getPosition(), cursor.getCount(), 0, 50);
            		try
					{
            			int rcId = cursor.getInt(0);
            			accountType = cursor.getString(4);
            			if(LogFacade.isLoggable(LOG_TAG, 3)) 
                            LogFacade.debug(LOG_TAG, "Got C, accountType: "+accountType);
            			if(!hasGoogleAccount && "com.google".equalsIgnoreCase(accountType))
            				hasGoogleAccount = true;
            			
            			if(accountType != null && accountType.toLowerCase().contains("sim")) {
            				Cursor tempCursor = contentResolver.query(Data.CONTENT_URI,
            						new String[] {Data._ID, Email.DATA, Data.DISPLAY_NAME},
            						Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
            						new String[] {String.valueOf(rcId)}, null);
            				if(tempCursor != null) {
                				if(tempCursor.moveToNext()) {
                					String number = "";
                					String dispName = "";
                					if(!tempCursor.isNull(1))
										number = tempCursor.getString(1);
									
                					if(!tempCursor.isNull(2))
                						dispName = tempCursor.getString(2);
                					tempCursor.close();
                					currentNumber = number + dispName;
                					addToParsedContacts = FileUploadManager.isNumberEligible(dataType.mnType, currentNumber);
                				}
                				else {
                					currentNumber = cursor.getString(2);
                					addToParsedContacts = FileUploadManager.isContactEligible(rcId, dataType.mnType, currentNumber);
                					tempCursor.close();
                				}
            				}
            				
            			}
            			else {
            				currentNumber = cursor.getString(2);
            				addToParsedContacts = FileUploadManager.isContactEligible(rcId, dataType.mnType, currentNumber);
            			}
            			
            			int cId = cursor.getInt(1);
            			if(cId > 0 && !addToParsedContacts){
            				currentNumber = "parse:" + rcId + "::" + currentNumber;
                			Integer intUserID = Integer.valueOf(cId);
	                		if(parsedContacts.get(intUserID) != null)
	    	                	currentNumber = currentNumber + "||" + 
	    								parsedContacts.get(intUserID).substring(6);
		                	parsedContacts.put(intUserID, currentNumber);
            			}
            			
					}catch(Exception ex){
						LogFacade.warn(LOG_TAG,"Error in parsing contact id",ex);
					}	                	
                	cursor.moveToNext();
				}
			} 
			cursor.close();
			// Reached only for a non-null cursor; with no cursor, totalCount keeps its previous
			// value while the map is already empty.
			totalCount = parsedContacts.size();
		} 
		else {
			LogFacade.debug(LOG_TAG, "found no contacts....");
		}
		// Assumes another thread sets CANCELLING while the loop runs. Otherwise the pass ends in
		// GOT_STATS with statsReady true, even when no cursor was returned.
		if (backupState == BackupState.CANCELLING) {
			backupState = BackupState.CANCELLED;
		}
		else {
			backupState = BackupState.GOT_STATS;
			statsReady = true;
		}
		publishState();
	}
}
