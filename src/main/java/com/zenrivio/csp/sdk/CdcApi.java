package com.zenrivio.csp.sdk;

/**
 * @brief Class to retrieve the CDC Details
 */
public interface CdcApi {
	
	 /**
	  * Get the CDC data
	  * @param appId - The CDC app ID
	  * @param serviceName - The CDC service name
	  * @return CDC data in json format
	  */
	public String  getData(String appId, String serviceName);
	
	 /**
	  * Subscribe to CDC Changes
	  * @param appId - The CDC app ID
	  * @param serviceName - The CDC service name
	  * @param intent - The intent that needs to be triggered to get the notificaiton
	  * @return true on Success Else False
	  */
	public boolean subscribe(String appId, String serviceName, String intent);
	
	 /**
	  * UnSubscribe to CDC Changes
	  * @param appId - The CDC app ID
	  * @param serviceName - The CDC service name
	  * @return true on Success Else False
	  */
	public boolean unSubscribe(String appId, String serviceName);	
	
	/**
	 * Initialize the CDC SDK The initialization can be used to set the user
	 * context in the CDC SDK. The content for update CDC data are specific to an
	 * user and / or a machine. Passing on the user details can optionally specify
	 * the user to whom the data correspond to. Leaving these fields blank
	 * initializes CDC in public mode.
	 * @param jsonInitParams
	 *            app and user details in json format.
	 * @return true on Success Else False
	 */
	public boolean initialize(String jsonInitParams);
	
	/**
	 * Update the CDC data for an app and a service.
	 * It could be used for updating internet CDC or localized CDC as instructed
	 * with input parameters to initialize.
	 * @param appId
	 *            - a unique identifier for identifying the app
	 * @param name
	 *            - service name
	 * @param data
	 *            - data
	 * @param jsonInitParams
	 *            input params required to update local CDC
	 * @param ttl
	 *            time to live
	 * @param actionType
	 *            - action type
	 * @return true on Success Else False
	 */
	public boolean setData(String appId, String name,  String data, String jsonInitParams, int ttl, String actionType); 
	
	/**
	 * @brief Resets TTL for app and service. Resets ttl stored for app and service.
	 * This should be the previous value of ttl set-ed via SetData.
	 * 
	 * @param[in] appId - Unique Identifier for a CSP app.
	 * @param[in] svcName - Name of the service.
	 * @return true on Success Else False
	 */
	public boolean resetTTLForService (String appId, String svcName);

}
