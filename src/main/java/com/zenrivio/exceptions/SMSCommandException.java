package com.zenrivio.exceptions;

/**
 * Error raised while parsing an SMS command. Codes: 0 not activated, 1 unknown command, 2 wrong
 * PIN, 3 SMS PIN used for unlock, 4 syntax, 5 not licensed, 6 WS disabled, 7 rate limited. The
 * optional text names the feature the command needed.
 */
public class SMSCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Features a plain-text command can be refused for. */
	public enum Feature {
		FEATURE_LOCK("lock"), FEATURE_WIPE("wipe"), FEATURE_LOCATE("locate"), FEATURE_MUGSHOT("mugshot");

		private final String featureName;

		Feature(String featureName) {
			this.featureName = featureName;
		}

		public String getFeatureName() {
			return featureName;
		}
	}

	private final int errorCode;

	public SMSCommandException(int errorCode) {
		this(errorCode, null);
	}

	public SMSCommandException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
