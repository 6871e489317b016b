package com.zenrivio.junkfilou;

/**
 * Listener interface to be notified about state changes of the service.
 */
public interface JunkFilouListener {

	/**
	 * This is called when there is a change in JunkFilouService state.
	 */
	public void onStateChanged();
}
