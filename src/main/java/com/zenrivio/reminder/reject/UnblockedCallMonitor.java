/*
 * Tracks incoming calls that were let through and, once each ends, passes it to a
 * RejectCallEnforcer built with CallRejectPolicy. onCallIncoming2 records the number in a bounded
 * list with the newest first. A ContentObserver on the call log then sees new rows; for each
 * non-outgoing row whose number is still listed, it removes that number and calls the enforcer.
 * start3 must be called to register the observer and enable tracking, and stop3 unregisters it and
 * clears the list; both do nothing unless the call rejector preference is enabled. The monitoring
 * flag is guarded by lock, and the list by its own monitor.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.csf.frame.FirewallFrame;

import java.util.ArrayList;
import java.util.Iterator;

public final class UnblockedCallMonitor {
	private final int maxRecentCalls = 10;

	private CallLogObserver observer;

	private Context appContext;

	private boolean monitoring = false;
	private Object lock = new Object();
	private RejectCallEnforcer callEndHandler;

	public UnblockedCallMonitor(Context android) {
		appContext = android.getApplicationContext();

		callEndHandler = new RejectCallEnforcer(appContext,
				new CallRejectPolicy(appContext));

		observer = new CallLogObserver(new Handler());
	}

	/**
	 * save the unblocked calls
	 */
	private ArrayList<String> unblockedCalls = new ArrayList<String>(
			maxRecentCalls);

	private class CallLogObserver extends ContentObserver {
		/**
		 * Highest call-log _id already seen; rows above it are treated as new on the next change
		 * notification.
		 */
		private int lastMaxCallId = 0;

		public CallLogObserver(Handler handler) {
			super(handler);

			// Seeded at construction so existing history is never processed as newly ended calls.
			lastMaxCallId = getMaxCallLogId2();
		}

		private int getMaxCallLogId2() {
			Cursor cur = null;
			int maxId = 0;
			try {
				// The sort clause holds the LIMIT, so the single row read has the largest _id; the
				// method returns 0 for an empty log or a failed query.
				cur = appContext.getContentResolver().query(Calls.CONTENT_URI,
						new String[] { Calls._ID }, null, null,
						Calls._ID + " desc limit 1");
				if (cur != null) {
					if (cur.moveToFirst()) {
						int idindex = cur.getColumnIndex(Calls._ID);
						maxId = cur.getInt(idindex);
					}
				}
			} catch (Exception e) {
				LogFacade.error("RejectCallObserver", "getMaxCallLogId() exception" + e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

			if (LogFacade.isLoggable("RejectCallObserver", 3)) {
				LogFacade.debug("RejectCallObserver", "getMaxCallLogId() : " + maxId);
			}

			return maxId;
		}

		private void checkNewEndedCalls(int lastId, int maxId) {
			LogFacade.debug("RejectCallObserver", "checkNewEndedCall()");
			if (maxId > lastId) {
				Cursor cur = null;
				try {
					// BETWEEN is inclusive, so lastId+1 excludes the row already processed; for
					// example, lastId 40 and maxId 42 read rows 41 and 42.
					cur = appContext.getContentResolver().query(
							Calls.CONTENT_URI,
							new String[] { Calls.NUMBER, Calls.TYPE },
							Calls._ID + " between ? and ? ", 
							new String[] { (lastId + 1) + "", maxId + "" }, null);

					if (cur != null && cur.moveToFirst()) {
						while (!cur.isAfterLast()) {
							int numberindex = cur.getColumnIndex(Calls.NUMBER);
							int typeindex = cur.getColumnIndex(Calls.TYPE);
							int type = cur.getInt(typeindex);

							String incomingNumber = cur.getString(numberindex);
							// Only non-outgoing rows, such as incoming or missed ones, are passed
							// on as ended calls that might match a tracked number.
							if (Calls.OUTGOING_TYPE != type) {
								onCallEnded2(incomingNumber);
							}

							cur.moveToNext();
						}
					}
				} catch (Exception e) {
					LogFacade.debug("RejectCallObserver", "checkNewEndedCall() exception");

				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			} else {
				LogFacade.debug("RejectCallObserver", "checkNewEndedCall() error, no new record found");
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			LogFacade.debug("RejectCallObserver", "onChange()");

			int maxId = getMaxCallLogId2();
			if (isInCallFilterEnabled()) {
				checkNewEndedCalls(lastMaxCallId, maxId);
			}

			// Advanced even when the in-call filter is off, so rows added while it was disabled
			// are not replayed after it is enabled again.
			lastMaxCallId = maxId;
			super.onChange(selfChange);
		}
	}

	private boolean isInCallFilterEnabled() {
		boolean isEnabled = com.zenrivio.utils.feature.FeatureManager
				.getInstance().isEnabled(FirewallFrame.Service.InCallFilter.getFeature());
		return isEnabled;
	}
	
	/**
	 * add unblocked call to list
	 * @param phoneNumber
	 */
    private void addCall2(String phoneNumber) {
    	if (LogFacade.isLoggable("UnblockedCallMonitor", 3)) {
    		LogFacade.debug("UnblockedCallMonitor", "addCall() : " + phoneNumber);
    	}
		synchronized (unblockedCalls) {
			// Keeps at most maxRecentCalls entries. At size 10 the loop runs once (i = 0) and
			// drops index 9 before the insert; below size 10 it does not run.
			for (int i = unblockedCalls.size() - maxRecentCalls; i >= 0; i--) {
				unblockedCalls.remove(maxRecentCalls - 1);
			}
			unblockedCalls.add(0, phoneNumber);
		}
	}
	
    /**
     * removes the phone number from <code>unblockedCalls</code>
     * @param phoneNumber
     * @return whether the phone number was in the list
     */
    	private boolean removeCall2(String phoneNumber) {
			if (LogFacade.isLoggable("UnblockedCallMonitor", 3)) {
				LogFacade.debug("UnblockedCallMonitor", "removeCall() : " + phoneNumber);
			}
			synchronized (unblockedCalls) {
				for (Iterator<String> it = unblockedCalls.iterator(); it
						.hasNext();) {
					// An exact string match, so the call-log number must equal the string passed
					// to onCallIncoming2; only the first match is removed.
					if (it.next().equals(phoneNumber)) {
						it.remove();
						return true;
					}
				}
				return false;
			}
		}


	/**
	 * Empty numbers are never tracked, and nothing is tracked while monitoring is off.
	 */
	private boolean shouldTrackCall(String incomingNumber) {
		return isMonitoring() && isInCallFilterEnabled()
				&& !TextUtils.isEmpty(incomingNumber);
	}
	
    public void onCallIncoming2(String incomingNumber) {
		if (LogFacade.isLoggable("UnblockedCallMonitor", 3)) {
			LogFacade.debug("UnblockedCallMonitor", "onCallIncoming() : " + incomingNumber);
		}

		if (shouldTrackCall(incomingNumber)) {
			addCall2(incomingNumber);
		}
	}
    
    /**
     * when end call , <code>unblockedCalls</code> will removed the phone number
     * @param incomingNumber
     */
    private void onCallEnded2(String incomingNumber) {
		if (LogFacade.isLoggable("UnblockedCallMonitor", 3)) {
			LogFacade.debug("UnblockedCallMonitor", "onCallEnded() : " + incomingNumber);
		}

		if (shouldTrackCall(incomingNumber)) {
			// Only numbers recorded as incoming and still listed reach the enforcer, so a call-log
			// change for an untracked number is ignored.
			if (removeCall2(incomingNumber)) {
				if (callEndHandler != null) {
					callEndHandler.handleIncomingCall2(incomingNumber);
				}
			} else {
				LogFacade.debug("UnblockedCallMonitor", "not in the unblocked list, ignore");
			}
		}

	}

	public void start3() {
		LogFacade.debug("UnblockedCallMonitor", "start()");

		RejectCallAction callAction = new RejectCallAction(appContext);
		if (callAction.isCallRejectorEnabled()) {
			synchronized (lock) {
				monitoring = true;
				registerObserver(observer);
			}
		}
	}

	public void stop3() {
		LogFacade.debug("UnblockedCallMonitor", "stop()");

		RejectCallAction callAction = new RejectCallAction(appContext);

		if (callAction.isCallRejectorEnabled()) {
			synchronized (lock) {
				// The monitoring check means repeated stop3 calls unregister the observer only
				// once.
				if (monitoring) {
					monitoring = false;
					unregisterObserver(observer);
				}
			}

			synchronized (unblockedCalls) {
				unblockedCalls.clear();
			}
		}
	}

	public boolean isMonitoring() {
		boolean bMonitoring = false;
		synchronized (lock) {
			bMonitoring = monitoring;
		}
		return bMonitoring;
	}

	public void registerObserver(ContentObserver observer) {
		// notifyForDescendants is true, so changes to any URI under the call-log URI trigger
		// onChange.
		appContext
				.getContentResolver()
				.registerContentObserver(
						Calls.CONTENT_URI,
						true, 
						observer);
	}

	public void unregisterObserver(ContentObserver observer) {
		appContext.getContentResolver().unregisterContentObserver(observer);
	}

}
