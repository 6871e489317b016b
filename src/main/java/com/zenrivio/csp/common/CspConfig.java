package com.zenrivio.csp.common;

/**
 * The Class CspConfig.
 */
public class CspConfig {

	/** The mode. */
	public static int mode;

	/** The state. */
	public static int state = 0;

	/** The debug enabled. */
	public static boolean debugEnabled = false;

	/** The refresh interval. */
	public static int refreshIntervalSeconds = 84600;

	/** Flag for reading environment file */
	public static boolean envConfigEnabled = true;
}
