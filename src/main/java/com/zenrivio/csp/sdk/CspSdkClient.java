package com.zenrivio.csp.sdk;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.service.CSPClientService;

/**
 * Thin client over the CDC part of the running CSPClientService. Every call must run off the main
 * thread, because getCdcService goes through CspServiceLocator.acquireService.
 */
public class CspSdkClient {
	Context context;
	String logTag = "CspWebSDK";

	public CspSdkClient(Context context){
		this.context = context;
	}

	/**
	 * Returns null instead of throwing when the service can't be reached, so each public method
	 * falls back to its default result.
	 */
	private CdcApi getCdcService(){

		CSPClientService cspClientService = null;

		try{
			// This may block for up to 5 seconds while the service starts. It throws when called
			// on the main thread, and that exception ends up logged here.
			cspClientService = CspServiceLocator.acquireService(context,"hello");
		}
		catch(Exception ex){

			// The exception is only logged, so callers see a missing service as a null return.
			LogRouter.error(logTag, "Exception at Init of CDC SDK :" + ex.getMessage());	            
		}

		return (cspClientService);
	}


	/**
	 * @brief Gets data for a particular app and service. It could be either
	 * internet CDC or localized CDC. So initialize should be called before getData
	 * either with params for localized or no params for internet CDC.
	 * @param appId - AppID
	 * @param serviceName - service name
	 * @return Data
	 */
	public String getData(String appId, String serviceName) {
		// Timing is recorded even when the service was unavailable and no work was done.
		long t1 = System.currentTimeMillis();
		// Stays empty when the service is unavailable. An empty string, not null, is what callers
		// get.
		String data = "";
		CdcApi cdcService = getCdcService();

		
			if (null != cdcService) {				
				data = cdcService.getData(appId, serviceName);
		    }
	
		McCSPClientImpl.LogApiInstru("getData_android", String.valueOf(System.currentTimeMillis() - t1));
	    return data;
	}


	/**
	 * @brief Initialize CDC with appp and user information. Leaving these fields
	 * blank initializes CDC in public mode. 
	 *@param jsonInitParams app and user details in json format
	 *@return true if successful else false
	 */
	public boolean initialize(String jsonInitParams) {
		long t1 = System.currentTimeMillis();
		// Stays false when the service is unavailable. Callers cannot tell this apart from a
		// rejected initialize.
		boolean success = false;
		CdcApi cdcService = getCdcService();

				if (null != cdcService) {
					success = cdcService.initialize(jsonInitParams);
				}
			

		McCSPClientImpl.LogApiInstru("cdcInitialize_android", String.valueOf(System.currentTimeMillis() - t1));      
		return success;
	}


	/**
	 * @brief Subscribe to be notified on the intent specified when data is available for a service.
	 * @param appId The app ID
	 * @param serviceName Service name
	 * @param intentFilter Intent to pass to the app
	 * @return True if successful else False
	 */
	public boolean subscribe(String appId, String serviceName, String intentFilter) {

		long t1 = System.currentTimeMillis();
		// Stays false when the service can't be reached.
		boolean success = false;
		
			CdcApi cdcService = getCdcService();
			if (null != cdcService) {				
				success = cdcService.subscribe(appId, serviceName, intentFilter);
			}
		McCSPClientImpl.LogApiInstru("subscribe_android", String.valueOf(System.currentTimeMillis() - t1));

		return success;
	}

	/**
	 * @brief Updates internet CDC or localised CDC depending on the params passed.
	 * Leave the params blank if internet CDC needs to be updated else set it for
	 * localised CDC.
	 * @param appId App ID
	 * @param serviceName Service name
	 * @param data Data to be updated
	 * @param jsonInitParams Json input params for localised CDC
	 * @param ttl Time to live
	 * @param actionType Action type
	 * @return True if successful else False
	 */
	public boolean setData(
			String appId,
			String serviceName,
			String data,
			String jsonInitParams, int ttl, String actionType) {
		long t1 = System.currentTimeMillis();
		// Validation happens in the service: ttl must be positive there, or false comes back.
		boolean success = false;
		CdcApi cdcService = getCdcService();
		

			if (null != cdcService) {				
				success = cdcService.setData(appId, serviceName, data, jsonInitParams, ttl, actionType);
			}

		McCSPClientImpl.LogApiInstru("setData_android", String.valueOf(System.currentTimeMillis() - t1));

		return success;
	}

	/**
	 * @brief Resets TTL for app and service 
	 * TLL will be updated to the one previously configured for the service for another round of expiry interval
	 * @param appId App ID 
	 * @param serviceName Service name
	 * @return true if successful else false
	 */
	public boolean resetTTLForService(String appId, String serviceName) {
		long t1 = System.currentTimeMillis();
		// Stays false when the service can't be reached. The service also rejects null or empty
		// ids.
		boolean success = false;
		CdcApi cdcService= getCdcService();
	
			if (null != cdcService) {				
				success = cdcService.resetTTLForService(appId, serviceName);
			}
		McCSPClientImpl.LogApiInstru("resetTTLForService_android", String.valueOf(System.currentTimeMillis() - t1));

		return success;
	}	

	/**
	 * @brief UnSubscribe to be notified on the intent specified when data is available for a service..
	 * @param appId The app ID
	 * @param serviceName Service name
	 * @return True if successful else False
	 */
	public boolean unSubscribe(String appId, String serviceName) {
		long t1 = System.currentTimeMillis();
		// Stays false when the service can't be reached.
		boolean success = false;
		CdcApi cdcService = getCdcService();

	
			if (null != cdcService) {				
				success = cdcService.unSubscribe(appId, serviceName);
			}		
		
		McCSPClientImpl.LogApiInstru("unsubscribe_android", String.valueOf(System.currentTimeMillis() - t1));
		return success;
	}

}
