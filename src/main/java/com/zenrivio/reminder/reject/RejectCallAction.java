/*
 * Decides what happens after a call has been judged rejectable: handleRejectedCall normalizes the
 * number, checks the reminder setting and RejectCallStore, reads the newest call-log row for the
 * number and opens RejectPopupWindow when the number has called repeatedly within the detection
 * window. Settings are read from the "csf.rejecter" and "csf.settings" shared preferences on every
 * call, so changes take effect without recreating the object. The other public methods let callers
 * add a number to the blacklist, show toasts and toggle the reminder.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.BlackListEditor;
import com.zenrivio.csf.phone.number.PhoneNumberNormalizer;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.listener.RefHolder;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RejectCallAction implements CallAction {
	private Context appContext;

	public RejectCallAction(Context android) {
		appContext = android.getApplicationContext();
	}

	@Override
	public boolean handleRejectedCall(String incomingNumber) {
		
		// The normalized form is the key for the store, while the raw number is still used for the
		// call-log query and the popup.
		String normalizedNumber = new PhoneNumberNormalizer(appContext).normalize(incomingNumber);

		RejectCallStore store = RejectCallStore.getInstance(appContext);

		if (isReminderEnabled() && store.needRemind(normalizedNumber)) {
			// Queried with the raw number rather than the normalized one; queryLastCall yields
			// null if no row matches or the query throws.
			CallLogEntry entry = queryLastCall(incomingNumber);
			entry.number = normalizedNumber;

			// The check runs before this entry is stored, so the current call is compared only
			// against earlier stored calls.
			if (isRepeatedCall(normalizedNumber, entry.date)) {
				startRejectPopup(incomingNumber);
			}

			store.addCallLog(entry);
		}

		// Returns true in every case, whether or not a reminder was shown or the call was stored.
		return true;
	}

	/**
	 * With the defaults of 3 times and 2 days, it fetches up to 2 stored entries. Only when
	 * exactly 2 come back is the last one compared: a call at day 5.0 against a stored entry at
	 * day 3.5 counts as repeated, because 1.5 days is within the 2-day window.
	 */
	private boolean isRepeatedCall(String incomingNumber, long date) {
		boolean repeated = false;

		int detectionDays = getRejectDetectionDays(2);
		int rejectTimesToRemind = getRejectedTimesToRemind(3);

		RejectCallStore store = RejectCallStore.getInstance(appContext);
		List<CallLogEntry> recentCalls = store.getCallLog(incomingNumber,
				rejectTimesToRemind - 1);

		long windowTime = TimeUnit.DAYS.toMillis(detectionDays);
		if (recentCalls.size() == (rejectTimesToRemind - 1)) {
			long callDate = recentCalls.get(rejectTimesToRemind - 2).date;
			if (date - callDate <= windowTime) {
				repeated = true;
			}
		}

		return repeated;
	}

	private CallLogEntry queryLastCall(String phoneNumber) {
		Cursor cur = null;
		CallLogEntry entry = null;
		try {
			// The sort clause carries the LIMIT, so only the most recent row by rowid is read.
			cur = appContext
					.getContentResolver()
					.query(Calls.CONTENT_URI, new String[] {
							Calls.DURATION, Calls.DATE },
							Calls.NUMBER + " = ?", new String[] { phoneNumber },
							" rowid DESC LIMIT 1");

			if (cur != null && cur.moveToFirst()) {
				entry = new CallLogEntry(phoneNumber,
						cur.getLong(cur.getColumnIndex(Calls.DATE)),
						cur.getLong(cur.getColumnIndex(Calls.DURATION)));
			}
		} catch (Exception e) {
			LogFacade.debug("RejectCallAction", "read call log exception");
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return entry;
	}

	public int getRejectedTimesToRemind(int defaultTimes) {
		SharedPreferences sp = appContext.getSharedPreferences(
				"csf.rejecter", 0);
		return sp.getInt("callRejectedTimesToRemind",
				defaultTimes);
	}

	public int getRejectDetectionDays(int defaultValue) {
		SharedPreferences sp = appContext.getSharedPreferences(
				"csf.rejecter", 0);
		return sp.getInt("rejectCallDetectionDays",
				defaultValue);
	}

	public void setReminderEnabled(boolean enabled) {
		SharedPreferences sp = appContext.getSharedPreferences(
				"csf.settings", 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("CSF_REMINDER_ME", enabled);
		ed.commit();
	}

	public boolean isReminderEnabled() {
		SharedPreferences sp = appContext.getSharedPreferences(
				"csf.settings", 0);

		return sp.getBoolean("CSF_REMINDER_ME", true);
	}

	public void showNoReminderAlert() {
		String text = appContext
				.getString(ResourceIds.string.csf_no_reminder_alert);
		Toast.makeText(appContext, text, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Returns true only when the blacklist service was obtained and add completed. Any exception
	 * is swallowed and yields false, and the reference is released in finally whenever it was
	 * acquired.
	 */
	public boolean addToBlackList(String number) {
		boolean bRet = false;
		BWItem bwItem = new BWItem();
		bwItem.mNumber = number;
		bwItem.mNote = "";
		bwItem.mMask |= 3;
		RefHolder<FirewallFrame> refHolder = null;
		try {
			refHolder = FirewallFrame.acquire(appContext);
			if (refHolder != null) {
				FirewallFrame fw = refHolder.get();
				BlackListEditor blackLister = (BlackListEditor) fw
						.getService(FirewallFrame.Service.BlackList);
				blackLister.add(bwItem);
				bRet = true;
			}
		} catch (Exception e) {

		} finally {
			if (refHolder != null) {
				refHolder.release();
			}
		}
		return bRet;
	}

	/**
	 * show a toast when some phone number has been added to black list successfully
	 * @param phoneNum
	 */
	public void showAddToBlackListToast(String phoneNum){
		String text = String.format(
				appContext.getString(ResourceIds.string.csf_toast_add_to_black_list),
				phoneNum);
		Toast.makeText(appContext, text, Toast.LENGTH_LONG)
				.show();
	}
	
	/**
	 * start the reject popup window
	 * @param incomingnumber the incoming call's phone number
	 */
	public void startRejectPopup(String incomingnumber){
		Intent intent = new Intent();
	    intent.putExtra("nummber", incomingnumber);
	    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	    // context rather than from an Activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                      Intent.FLAG_ACTIVITY_CLEAR_TOP |
                      Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
	    intent.setClass(appContext, RejectPopupWindow.class);
        appContext.startActivity(intent);

    }
	
	public boolean isCallRejectorEnabled() {
		SharedPreferences sp = appContext.getSharedPreferences(
				"csf.rejecter", 0);
		return sp.getBoolean("enableCallRejector", true);
	}

}
