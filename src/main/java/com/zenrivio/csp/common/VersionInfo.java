package com.zenrivio.csp.common;

/**
 * The Class VersionInfo.
 */
public class VersionInfo {

	/** The Version. */
	public static String version = "1.7.174.0";
}
