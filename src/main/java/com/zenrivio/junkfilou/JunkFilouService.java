package com.zenrivio.junkfilou;

/**
 * The backend that JunkFilouImpl attaches through addChild. start is called from initialize3, stop
 * from reset, and refresh from onLowMemory. JunkFilouImpl returns the query results unchanged.
 */
public interface JunkFilouService {

	/**
	 * Start method for service
	 */
	public void start();

	/**
	 * Stop method for service
	 */
	public void stop();

	/**
	 * Refresh method for service
	 */
	public void refresh();

	/**
	 * Let's check whether the particular feature is enable or not
	 *
	 * @param feature
	 *            feature we want to check
	 * @return true if its enable
	 */
	public boolean isFeatureEnabled(String feature);

	/**
	 * return true if the giving feature should be visible
	 *
	 * @param feature
	 *            feature that needs to be checked
	 * @return true if the giving feature show be visible
	 */
	public boolean isFeatureVisible(String feature);

	/**
	 * Its check whether the particular feature is premium or not
	 *
	 * @param feature
	 *            feature we want check
	 * @return true if its premium
	 */
	public boolean isFeaturePremium(String feature);

	/**
	 * Return what type the subscription is
	 *
	 * @return int
	 */
	public int getSubscriptionType();

	/**
	 * Return what previous subscription type was
	 *
	 * @return int
	 */
	public int getPreviousSubscriptionType();

	/**
	 * Get expiry date;
	 *
	 * @return long
	 */
	public long getSubscriptionExpiryTime();
}
