package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.util.GCMUtils;

import java.util.ArrayList;

/**
 *  Communicates with Service Discovery and StreamingServer to fetch and update push channel keys.
 */
public class ChannelKeyFetcher {

	private Context context;	/**< Context */
	/**
	 * Only a channel with this exact name is requested and registered for push.
	 */
	private final String pushType = "GCM";	/**< string for push type */
	private static String logTag = "CspGetChannelKeys";	/**< String to use as tag to log messages */
	private final String endpointPath = "/GetChannelKeys";	/**< string for endpoint path*/
	
	/**
	 * Constructor
	 * @param ctx	- context
	 */
	public ChannelKeyFetcher(Context ctx) {
		context = ctx;
	}
	
	/**
	 * posts the request to the given server and returns its response
	 * @param serverUrl		- url of data to be fetched
	 * @param postData		- data to be sent as post data parameter
	 * @return String	- network response
	 */
	private String fetchFromServer(String serverUrl, String postData) {
		String results = "";

		// An empty server is only logged. The request still goes to the bare endpoint path.
		if(serverUrl.isEmpty()) {
			LogRouter.error(logTag, "CspGetChannelKeys::getFromServer: Empty Server");
		}

		String urlPath = serverUrl + endpointPath;
		
		try {
			CspHttpClient httpClient = new CspHttpClient(context);
			results = httpClient.postRequest(urlPath, postData, "application/json", "00000000-0000-0000-0000-000000000000");
		} catch (Exception e) {
			LogRouter.error(logTag, "CspGetChannelKeys : getFromServer REST call failed, " + e.getMessage());
			// Returns "" on failure so getFromServer moves on to the next URL.
			return results;
		}
		
		if(results.isEmpty() == true) {
			LogRouter.error(logTag, "Streaming Server key client error: contents empty");
			return results;
		}

		LogRouter.verbose(logTag, "Results: " + results);

		return results;
	}

	/**
	 * registers the push channels and stores the details when registration succeeds
	 * @param appId		- id of the request
	 * @param details	- details of the registered events
	 * @return boolean	- true if success, false otherwise
	 */
	private boolean registerChannels(String appId, ChannelDetailSerializer details) {
		boolean result = false;
		
		// result is not reset per entry. After one successful GCM registration, every later entry
		// stores the details again, and the last value set is returned.
		for(ChannelKeySerializer ck : details.getChannelKeys()){
			// Perform the push specific registration here
			if(CSPClientService.getInstance() != null && ck.getChannelName().equals(pushType)) {
				GCMUtils gcm = new GCMUtils();
				result = gcm.registerGcm(ck.getKeyInfo().getSenderId(), context);
			}
			
			// If push succeeded, store in database
			if(result == true) {
				ChannelKeyStore chanKeyStore = new ChannelKeyStore(context);
				// The return value of storeChannelDetails is not checked.
				chanKeyStore.storeChannelDetails(appId, details);
			}
		}
		return result;
	}

	/**
	 * gets the registered channel details From the cache stored in the database
	 * @param appId		- registered application id
	 * @return ChannelDetailSerializer	- stored channel details
	 */
	private ChannelDetailSerializer getFromCache(String appId) {
		ChannelKeyStore chanKeyStore = new ChannelKeyStore(context);
		ChannelDetailSerializer details = chanKeyStore.getChannelDetails(appId);
		// Cached details are used only when present and their stored expiry is still in the
		// future. Null sends the caller to the server.
		if(details != null && details.isExpired() == false) {
			if(!details.isExpired()) {
				LogRouter.verbose(logTag, "CspGetChannelKeys::GetFromCache: using cached data");
				return details;
			} else {
				LogRouter.verbose(logTag, "CspGetChannelKeys::GetFromCache: expired data detected");  
			}
		}
		return null; //None cached or all cached data expired
	}
	
	/**
	 * Formats and generates a json string of device data to be requested to the server for push registration.
	 * @param appId		- registered application id
	 * @return ChannelKeyRequest	- object containing request data
	 */
	private ChannelKeyRequest prepareRequest(String appId) {
		ChannelKeyRequest reqObj = new ChannelKeyRequest();
		CspSessionProvider sp;
		DeviceIdentity device;

		try {
			reqObj.setApplicationId(appId);
			// Only the GCM channel is requested.
			reqObj.getChannelNames().add(pushType);

			sp = new CspSessionProvider(context);
			device = sp.getDeviceIdentity(false);
			// Both clientId and nonce are required. Without either, no request is built.
			if(device == null || device.getClientId() == null ||device.getNonce() == null )
			{
				LogRouter.error(logTag, "Failed in device id lookup for messaging");
				return null;
			}
			reqObj.setClientId(device.getClientId());
			reqObj.setNonce(device.getNonce());
		} catch (Exception e) {
			reqObj = null;
			LogRouter.error(logTag, e.getMessage());
		}
		return reqObj;
	}

	/**
	 * gets the details from server
	 * @param postData	- data to be sent as post data parameter
	 * @return String	- network response
	 */
	private String getFromServer(String postData) {
		String results = "";

		ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(context);
		// The primary URL is tried before the secondary. The first non-empty response wins,
		// otherwise the result is "".
		ServerInfo si = sdc.getServerInfo(ServerNames.SERVER_MSG.toString());
		ArrayList<String> serviceList = new ArrayList<String>();
		serviceList.add(si.getPrimaryUrl());
		serviceList.add(si.getSecondaryUrl());
		for(String url : serviceList) {
			results = fetchFromServer(url, postData);
			if(!results.isEmpty()) {
				break;
			}
		}
		return results;
	}

	/**
	 * Gets channel keys from server
	 * @param appId		- registered application id
	 * @return boolean	- true if success; false otherwise
	 */
	public boolean requestKey(String appId) {
		boolean result = false;

		// A non-expired cache entry skips both the network call and GCM registration.
		ChannelDetailSerializer details = getFromCache(appId);
		if(details != null) {
			LogRouter.info(logTag, "CspGetChannelKeys:requestKey: channel details present in cached.");
			result = true;
		} else {
			ChannelKeyRequest reqBody = prepareRequest(appId);
			if(reqBody == null) {
				LogRouter.error(logTag, "prepareRequest() Failed.");
			} else {
				String strVal = getFromServer(reqBody.toJson());
				// On failure getFromServer returns "", not null, so that case continues to
				// fromJson.
				if(strVal == null) {
					LogRouter.error(logTag, "GetFromServer() failed.");
				} else {
					details = new ChannelDetailSerializer();
					if(!details.fromJson(strVal)) {
						LogRouter.error(logTag, "The response received from server for channel keys could not be parsed." );
					}else {
						result = registerChannels(appId, details);
					}
				}
			}
		}

		return result;
	}
	

}
