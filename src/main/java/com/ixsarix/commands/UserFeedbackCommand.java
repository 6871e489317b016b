/*
 * Sends user feedback with only the app version as a fixed parameter; replies are ignored, and
 * buildResponse returns an empty string.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.ixsarix.utils.CommonPhoneUtils;

public class UserFeedbackCommand extends WSBaseCommand {
    
	public enum Keys {
	    ver, m, o, t
	}
	
	public static final CommandFactory FACTORY = new CommandFactory() {

		@Override
		public Command createCommand(Context ch, String name) {
			return new UserFeedbackCommand(name, ch);
		}
	};

	protected UserFeedbackCommand(String command, Context ch) {
		super(command, ch);
	}
    /**
     * Each reason is its own bit (1, 2, 4 … 32), so reasons can be OR-ed into one long mask:
     * reasons 1 and 3 give 0b101, which is 5.
     */
    public enum UserReasons {
		USER_FEEDBACK_REASON_1(0b1),
		USER_FEEDBACK_REASON_2(0b10),
		USER_FEEDBACK_REASON_3(0b100),
		USER_FEEDBACK_REASON_4(0b1000),
		USER_FEEDBACK_REASON_5(0b10000),
		USER_FEEDBACK_REASON_6(0b100000);
			
		private long flag;
		
		UserReasons(long flag) {
			this.flag = flag;
		}
		public long getFlag() {
			return flag;
		}
	}

	@Override
	protected void handleCmdReceived() {
		// Feedback responses need not be handled .
	}	

	@Override
	public void populateFixedParams() {

		setFixedParamValue(Keys.ver.toString(), CommonPhoneUtils.getVersionName(context));	
	}

	@Override
	protected String buildResponse() {
		return "";
	}

}
