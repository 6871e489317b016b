package com.zenrivio.reminder.reject;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.intel.android.logging.LogFacade;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.ContactsList;
import com.zenrivio.csf.frame.WhiteListChecker;
import com.zenrivio.csf.frame.BlackListChecker;
import com.zenrivio.utils.listener.RefHolder;

import java.util.Date;

/**
 * CallRejectPolicy.java - This class is used to decide whether the incoming call
 * should be rejected automatically.
 * <p>
 * If all of the following rules are satisfied, the call should be rejected
 * <li> The call is not from phone contact list
 * <li> The call is not answered
 * <li> The number is not in white list
 * <li> The number is not in black list
 *
 */
class CallRejectPolicy implements CallFilter {

	/**
	 * Application context is kept so this policy does not hold an Activity alive.
	 */
	private Context appContext = null;

	/**
	 * Constructor.
	 */
	public CallRejectPolicy(Context context) {
		appContext = context.getApplicationContext();

	}

	/**
	 * Returns false when the firewall frame or its holder is unavailable, so a missing contacts
	 * service counts as "not a contact" and leaves rejection possible.
	 */
	private boolean isContact(String incomingNumber) {
		boolean isContact = false;

		RefHolder<FirewallFrame> refHolder = FirewallFrame.acquire(appContext);
		if (null != refHolder) {
			FirewallFrame fw = refHolder.get();
			if (null != fw) {
				ContactsList cl = (ContactsList) fw
						.getService(FirewallFrame.Service.ContactsList);
				isContact = cl.isInContacts(incomingNumber);
			}
			refHolder.release();

			if (LogFacade.isLoggable("RejectCallPolicy", 3)) {
				LogFacade.debug("RejectCallPolicy", "isContact : " + isContact);
			}
		}

		return isContact;
	}
	
	/**
	 * Checks whether the last call from the number was not answered
	 */
	private boolean isNotAnswered2(String incomingNumber) {
		boolean notAnswered = false;
		Cursor cur = null;
		try {
			cur = appContext
					.getContentResolver()
					.query(Calls.CONTENT_URI, new String[]{"number", "date",
							"type", "duration"},
							"number=?",
							new String[]{incomingNumber}, ""
							+ "_id desc limit 1"); 
			if (cur != null && cur.moveToFirst()) {
				int dateIdx = cur.getColumnIndex(Calls.DATE);
				int typeIdx = cur.getColumnIndex(Calls.TYPE);
				int durationIdx = cur.getColumnIndex(Calls.DURATION);

				long date = cur.getLong(dateIdx);
				int type = cur.getInt(typeIdx);
				long duration = cur.getLong(durationIdx);

				if (LogFacade.isLoggable("RejectCallPolicy", 3)) {
					LogFacade.debug("RejectCallPolicy", "CallLog Number : " + incomingNumber + " Type : " + type
							+ " Duration: " + duration + " Date: "
							+ new Date(date).toString());
				}

				// Not answered: a missed call, or a non-outgoing call without duration
				notAnswered = ((Calls.OUTGOING_TYPE != type && duration <= 0) || Calls.MISSED_TYPE == type);
			}
		} catch (Exception e) {
			LogFacade.error("RejectCallPolicy", "isNotAnswered() exception");
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		if (LogFacade.isLoggable("RejectCallPolicy", 3)) {
			LogFacade.debug("RejectCallPolicy", "isNotAnswered : " + notAnswered);
		}
		return notAnswered;
	}	
	
	/**
	 * Checks if the given number is in the whitelist
	 */
	private boolean isInWhiteList(String incomingNumber) {
		boolean inWhiteList = false;

		RefHolder<FirewallFrame> refHolder = FirewallFrame.acquire(appContext);
		if (null != refHolder) {
			FirewallFrame fw = refHolder.get();
			if (null != fw) {
				WhiteListChecker wl = (WhiteListChecker) fw
						.getService(FirewallFrame.Service.WhiteList);
				inWhiteList = wl.contains(incomingNumber, 1);
			}
			refHolder.release();

			if (LogFacade.isLoggable("RejectCallPolicy", 3)) {
				LogFacade.debug("RejectCallPolicy", "isInWhiteList : " + inWhiteList);
			}
		}

		return inWhiteList;
	}
	

	/**
	 * Checks if the given number is in the blacklist
	 */
	private boolean isInBlackList(String incomingNumber){
		boolean inBlackList = false;

		RefHolder<FirewallFrame> refHolder = FirewallFrame.acquire(appContext);
		if (null != refHolder) {
			FirewallFrame fw = refHolder.get();
			if (null != fw) {
				BlackListChecker bl = (BlackListChecker) fw
						.getService(FirewallFrame.Service.BlackList);
				inBlackList = bl.contains(incomingNumber, 1);
			}
			refHolder.release();

			if (LogFacade.isLoggable("RejectCallPolicy", 3)) {
				LogFacade.debug("RejectCallPolicy", "isInBlackList : " + inBlackList);
			}
		}
		return inBlackList;
	}
	

    @Override
	public boolean shouldReject(String incomingNumber) {
		// The && chain stops at the first failing check, so the call-log query and list lookups
		// are skipped for contacts. All four conditions must hold. A check that cannot reach its
		// service returns false, which blocks rejection for isNotAnswered2 but allows it for the
		// other three.
		boolean shouldReject = !isContact(incomingNumber) && isNotAnswered2(incomingNumber) && !isInBlackList(incomingNumber)
				&& !isInWhiteList(incomingNumber);
		return shouldReject;
	}
}
