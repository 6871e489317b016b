package com.zenrivio.junkfilou;

/**
 * Feature and subscription queries plus state-change listeners. JunkFilouImpl implements this and
 * registers as "mfe.mls". JunkFilouDelegate looks that name up and forwards to it. Listeners hear
 * of changes only through notifyListeners or notifyListenersAsync.
 */
public interface JunkFilouApi {
	/**
	 * Adds a <code>JunkFilouListener</code> instance to be notified when the
	 * state of the service changes.
	 *
	 * @param listener
	 *            listener to add
	 */
	public void addListener(JunkFilouListener listener);

	/**
	 * Indicates whether the given feature is enabled.
	 *
	 * @param feature
	 *            feature that needs to be checked
	 * @return true if the given feature is enabled
	 */
	public boolean isFeatureEnabled2(String feature);

	/**
	 * Removes a <code>JunkFilouListener</code> instance from the list of
	 * registered listeners.
	 *
	 * @param listener
	 *            listener to remove
	 */
	public void removeListener(JunkFilouListener listener);

	/**
	 * return true if the giving feature should be visible
	 *
	 * @param feature
	 *            feature that needs to be checked
	 * @return true if the giving feature show be visible
	 */
	public boolean isFeatureVisible2(String feature);

	/**
	 * Its check whether the particular feature is premium or not
	 *
	 * @param feature
	 *            feature we want check
	 * @return true if its premium
	 */
	public boolean isFeaturePremium2(String feature);

	/**
	 * Return what type the subscription is
	 */
	public int getSubscriptionType2();

	/**
	 * Return what previous subscription type was
	 */
	public int getPreviousSubscriptionType2();

	/**
	 * Get expiry date
	 */
	public long getSubscriptionExpiryTime2();

	/**
	 * Manually notify all listeners
	 */
	public void notifyListeners();

	/**
	 * Manually notifies all listeners in async mode.
	 */
	public void notifyListenersAsync();
}
