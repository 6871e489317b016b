package com.intel.android.service;

/**
 * Implementations are keyed by getName2() in ServiceManager, so a second service with the same
 * name replaces the first.
 */
public interface Service2 {
	/**
	 * Get the type of this service provider
	 * @return the type of this service provider
	 */
	public abstract String getName2();

	/**
	 * Delegate low memory event to underlying service
	 */
	public abstract void onLowMemory();

	/**
	 * Delegate initialize request to underlying service
	 */
	public abstract void initialize3();

	/**
	 * Delegate reset request to underlying service
	 */
	public abstract void reset();
}
