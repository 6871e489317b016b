package com.zenrivio.csp.sdk;

/**
 * Implemented by CSPClientService. CspServiceLocator.getClientApi hands out the running service
 * instance through this interface.
 */
public interface CspClientApi 
{
	/**
	 * Enrollment service for client to supply and enroll information 
	 * for a particular app for the device
	 * @param appId App to be registered
	 * @param data Enrollment data
	 * @param replaceExisting new enrollment data should replace existing ones
	 * @return true if successful else false
	 */

	public boolean setEnrollmentData(String appId, String data, boolean replaceExisting);


	/**
	 * Reports and event to the CSP Service.
	 * Returns true if successful else false.
	 */

	public boolean reportEvent(String eventData);


	/**
	 * Retrieves app related info from CSP service
	 * Returns Json string with field info. 
	 * @param appId Input app query is for
	 */
	public String getAppInfo (String appId);

}
