package com.zenrivio.csf.frame;

import android.content.Context;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.csf.data.phone.SystemCallLog;
import com.zenrivio.csf.data.phone.SystemSmsLog;
import com.zenrivio.res.ResourceIds;
import com.zenrivio.utils.mms.MmsMessage;

/**
 * Keeps the blocked call, SMS and MMS entries under the "csf_call_log" key, also recording each
 * block in the system call log or SMS log and showing a toast.
 */
public class CallLogService extends LogService {
	private Context context = null;
	private SystemCallLog callLog;
	private SystemSmsLog smsLog;

	public CallLogService() {
		super("com.zenrivio.csf.calllog");
	}
	@Override
	public void release() {
		// init must have run first, or callLog and smsLog are still null. The system logs are
		// released before the base service.
		callLog.release();
		smsLog.release();
		super.release();
	}
	@Override
	public void addUnsupported(int callType, int startTime, int duration, Object... args)
			throws IllegalAccessException {
		// Public adds always throw. Entries come only from the add methods below, which call the
		// base addUnsupported.
		throw new IllegalAccessException("CallLogService.add");
	}
	@Override
	protected String getLogKey() {
		return "csf_call_log";
	}
	@Override
	protected String getLimitKey() {
		return "CFW_BLOCKED_LOG_LIMIT";
	}

	@Override
	public void init(FirewallFrame frame) {
		super.init(frame);
		context = frame.getContext();
		callLog=new SystemCallLog(frame.getContext());
		smsLog=new SystemSmsLog(frame.getContext());
	}

	/**
	 * Add an MMS message to the log
	 * 
	 * @param message
	 *            The MMS message to be added
	 */
	public void addMmsMessage(MmsMessage message)  {
		// The system SMS log records the block before the entry is written, so it still has it
		// when writing the entry throws. Type 3 matches the MMS toast.
		smsLog.onBlocked(message);
		try {
			super.addUnsupported(3, 0, 0, message.getAddress(),
					message.getBody());
			// Unlike addNumber, the toast appears only when the entry was written.
			showBlockedToast(message.getAddress(), 3);
		} catch (Exception e) {
			// Trace, ignore it
			if (LogFacade.isLoggable("CallLogService", Log.WARN)) {
				LogFacade.info("CallLogService", "add MMS Message", e);
			}
		}
	}

	/**
	 * Add a phone number to call log
	 * 
	 * @param number
	 *            Target number
	 * @param callType
	 *            Call type of number to be added. 0 - Incoming call log, 1 -
	 *            Outgoing call log, 2 - Sms log
	 */
	public void addNumber(String number, int callType)  {	
		// This runs before the entry is written, so the system call log records the block even if
		// the entry fails.
		callLog.onBlocked(number);
		try {
			super.addUnsupported(callType, 0, 0, number);	
		} catch (Exception e) {
			// Trace only, ignore it
			if (LogFacade.isLoggable("CallLogService", Log.INFO)) {
				LogFacade
						.debug("CallLogService", "add(" + number + ")", e);
			}
		}	
		// Shown even when writing the entry failed.
		showBlockedToast(number, callType);
	}
	

	/**
	 * Add SMS messages into the log
	 * 
	 * @param sms
	 *            The SMS messages to be added
	 */
	public void addSmsMessages(SmsMessage[] sms)  {
		smsLog.onBlocked(sms);
		// Each part gets its own entry and toast. A failure on one part does not stop the rest,
		// and the log line gives the array length, not the failing index.
		for (SmsMessage smsItem : sms) {
			try {
				super.addUnsupported(2, 0, 0, smsItem
						.getOriginatingAddress(), smsItem.getMessageBody());
					showBlockedToast(smsItem
							.getOriginatingAddress(), 2);
			} catch (Exception e) {
				// Trace only, ignore it
				if (LogFacade.isLoggable("CallLogService", Log.WARN)) {
					LogFacade.info("CallLogService", "add(" + sms.length
							+ ")", e);
				}
			}
		}
	}

	/**
	 * Show Toast messages in the case of block success
	 * 
	 * @param number
	 *            Target Phone number
	 * @param type
	 *            0 - incoming call, 1 - outgoing call, 2 - SMS, 3 - MMS
	 */
	public void showBlockedToast(String number , int type) {
		// Nothing is shown before init has set the context.
		if (context != null) {
			String toastText = null;
			int index;
			String tmpNumber;
			
			if (type == 0)
				toastText = context
						.getString(ResourceIds.string.csf_toast_incoming_call_blocked);
			if (type == 1)
				toastText = context
						.getString(ResourceIds.string.csf_toast_outgoing_call_blocked);
			if (type == 2)
				toastText = context
						.getString(ResourceIds.string.csf_toast_sms_blocked);
			if (type == 3)
				toastText = context
						.getString(ResourceIds.string.csf_toast_mms_blocked);

			// Only types 0 to 3 have text, and that text must hold a two-character placeholder
			// starting with '%'. For "Call from %s blocked", left is "Call from " and right is "
			// blocked".
			index = toastText.indexOf('%', 0);
			String leftText = toastText.substring(0, index);
			String rightText = toastText.substring(index + 2);
			// A null or empty number is shown with the unknown-number text in its place.
			if (number != null && number.length() > 0)
				tmpNumber = leftText + number + rightText;
			else
				tmpNumber = leftText
						+ context
								.getString(ResourceIds.string.csf_toast_unknown_number)
						+ rightText;
			Toast.makeText(
					context, tmpNumber,
					Toast.LENGTH_LONG).show();
		}
	}
}
