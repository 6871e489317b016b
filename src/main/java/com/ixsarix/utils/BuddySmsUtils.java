/*
 * Every method fetches a fresh AppConfigStore through initBuddyUri and walks the Vector from
 * getBuddies. An entry counts as pending when its field 2 equals "0", and field 1 is passed as the
 * SMS destination. sendUnsentBuddySms texts each pending entry the text built by
 * getBuddyAddMessage and then sets its flag through updateBlacklistEntryFlag. markAllBuddySmsSent
 * sets the same flag without sending, and countUnsentBuddySms and hasUnsentBuddySms only read.
 * sendMessageToAllBuddies sends caller-supplied text to every entry whatever its field 2.
 */
package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.BuddyEntry;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.sms.SmsSender;

import java.util.Vector;

public class BuddySmsUtils {

	// Entries whose field 2 is "0" have not been sent the buddy message yet
	public static void sendUnsentBuddySms(Context context) {
    	
    	AppConfigStore config = AppConfigStore.initBuddyUri(context);
		Vector<BuddyEntry> blEntries = config.getBuddies();

		// Built once before the loop, so every pending entry receives identical text and the
		// resource and app name are read only once per call.
		String buddyaddmsg = getBuddyAddMessage(context);
		
		int size = blEntries.size();
		for (int i = 0; i < size; i++) {
			
			if (blEntries.elementAt(i).getField(2)
					.compareTo("0") == 0) {
				
				SmsSender.sendSms(buddyaddmsg, blEntries.elementAt(i)
						.getField(1),
						context,false,false);
					
				// The flag is set only after sendSms returns, so an exception from the send leaves
				// this entry pending; a non-numeric id makes Long.parseLong throw, which ends the
				// loop and leaves later entries untouched.
				config.updateBlacklistEntryFlag(
						Long.parseLong(blEntries.elementAt(i).getId()), true);
			}
			
		}
	}
	
	public static void sendMessageToAllBuddies(Context context, String buddyaddmsg) {
    	
    	AppConfigStore config = AppConfigStore.initBuddyUri(context);
		Vector<BuddyEntry> blEntries = config.getBuddies();

		int size = blEntries.size();
		for (int i = 0; i < size; i++) {
			// Field 2 is not checked here, so entries already flagged are messaged again and no
			// flag is changed.
			SmsSender.sendSmsToAddress(buddyaddmsg, blEntries.elementAt(i)
					.getField(1),
					context,false);
		}
	}
	
	public static int countUnsentBuddySms(Context context) {
    	
    	AppConfigStore config = AppConfigStore.initBuddyUri(context);
		Vector<BuddyEntry> blEntries = config.getBuddies();

		int unsentCount = 0;
		int size = blEntries.size();
		for (int i = 0; i < size; i++) {
			if (blEntries.elementAt(i).getField(2)
					.compareTo("0") == 0) {
				unsentCount++;
			}
		}
		return unsentCount;
	}
	
	public static boolean hasUnsentBuddySms(Context context) {
    	
    	AppConfigStore config = AppConfigStore.initBuddyUri(context);
		Vector<BuddyEntry> blEntries = config.getBuddies();

		int size = blEntries.size();
		for (int i = 0; i < size; i++) {
			if (blEntries.elementAt(i).getField(2)
					.compareTo("0") == 0) {
				// Returns at the first pending entry, so unlike countUnsentBuddySms it need not
				// scan the whole list.
				return true;
			}
		}

		return false;
	}
	
	public static void markAllBuddySmsSent(Context context) {
    	
    	AppConfigStore config = AppConfigStore.initBuddyUri(context);
		Vector<BuddyEntry> blEntries = config.getBuddies();

		int size = blEntries.size();
		for (int i = 0; i < size; i++) {
			if (blEntries.elementAt(i).getField(2)
					.compareTo("0") == 0) {
				config.updateBlacklistEntryFlag(
						Long.parseLong(blEntries.elementAt(i).getId()), true);
			}
		}
	}
	
	public static String getBuddyAddMessage(Context context) {
		String sTemplateBuddyAddMsg = null;
		 
		sTemplateBuddyAddMsg = context.getResources().getString(ResourceIds.string.ws_buddy_add_sms_msg);
    	 
    	String appName = AppConfigStore.initBuddyUri(context).getApplicationName();
    	// The template gets exactly one argument, the application name from the same store the
    	// other methods use.
    	String buddyaddmsg = StringUtils.formatTemplate(sTemplateBuddyAddMsg, new String [] { appName}); 
    	return buddyaddmsg;
	}
    
}
