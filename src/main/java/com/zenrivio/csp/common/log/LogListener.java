package com.zenrivio.csp.common.log;

/**
 * The LogListener interface used for event handling and debugging.
 *
 * <p>The interface notices there is a new log message. The implementation may
 * store the message somewhere in memory or elsewhere.
 *
 * <p>If the implementation is backed by expensive I/O operations such
 * writing to the file storage, consider using a separate background
 * thread for logging to avoid blocking the caller.
 *
 */
public interface LogListener {

	/**
	 * Put a verbose log.
	 * @param tag Used to identify the source of a log message
	 * @param message The message you would like logged
	 */
	void verbose(String tag, String message);

	/**
	 * Put a debug log.
	 * @param tag Used to identify the source of a log message
	 * @param message The message you would like logged
	 */
	void debug(String tag, String message);

	/**
	 * Put an information log.
	 * @param tag Used to identify the source of a log message
	 * @param message The message you would like logged
	 */
	void info(String tag, String message);

	/**
	 * Put an error log.
	 * @param tag Used to identify the source of a log message
	 * @param message The message you would like logged
	 */
	void error(String tag, String message);

}
