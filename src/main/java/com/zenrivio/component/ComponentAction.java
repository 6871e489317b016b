package com.zenrivio.component;

/**
 * An interface to combine component action into one class
 */
public interface ComponentAction
{
	/**
	 * An method to initialize a component
	 */
	public void initialize();
	
	/**
	 * An method to reset a component and clear its user data
	 */
	public void clearUserData();
}
