package com.zenrivio.csp.common.log;

/**
 * Provides routing log events to external listeners.
 *
 * <p>When the sink is not {@code null} then all log messages are posted into
 * the listener. There is no synchronization over multiple threads and any
 * interface call can be invoked concurrently.
 * <p>Attach a listener into the sink to monitor the internal events.
 *
 */
public class LogRouter {

	/**
	 * Attached log listener
	 */
	private static volatile LogListener sink = null;

	/**
	 * Access to external listener
	 * @return Currently attached log listener
	 */
	public static synchronized LogListener getSink() {
		return sink;
	}

	/**
	 * Attaches new listener
	 * @param log_listener LogListener
	 */
	public static synchronized void setSink(LogListener log_listener) {
		// Passing null detaches the listener, and messages are then dropped silently.
		sink = log_listener;
	}

	/**
	 * Send a verbose message to attached log listener
	 * @param tag Used to identify the source of a log message
	 * @param body The message you would like logged
	 */
	public static void verbose(String tag, String body) {
		// The sink is read once into a local in every route method, so a concurrent setSink(null)
		// between the check and the call cannot cause a NullPointerException.
		LogListener local_sink = getSink();
		if (local_sink != null) {
			local_sink.verbose(tag, body);
		}
	}

	/**
	 * Send a debug message to attached log listener
	 * @param tag Used to identify the source of a log message
	 * @param body The message you would like logged
	 */
	public static void debug(String tag, String body) {
		LogListener local_sink = getSink();
		if (local_sink != null) {
			local_sink.debug(tag, body);
		}
	}

	/**
	 * Send an information message to attached log listener
	 * @param tag Used to identify the source of a log message
	 * @param body The message you would like logged
	 */
	public static void info(String tag, String body) {
		LogListener local_sink = getSink();
		if (local_sink != null) {
			local_sink.info(tag, body);
		}
	}

	/**
	 * Send an error message to attached log listener
	 * @param tag Used to identify the source of a log message
	 * @param body The message you would like logged
	 */
	public static void error(String tag, String body) {
		LogListener local_sink = getSink();
		if (local_sink != null) {
			local_sink.error(tag, body);
		}
	}
}
