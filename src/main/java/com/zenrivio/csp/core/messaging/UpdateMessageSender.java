/*
 * Reports a command status update to the command tracker server. sendUpdate looks up the tracker
 * URLs through service discovery and the client id through the session's device identity. It then
 * loads the update JSON with UpdateMessageSerializer, sets the client id, and posts the result to
 * the primary URL and then the secondary URL, stopping at the first success.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.sdk.CspHttpException;

import java.util.ArrayList;

public class UpdateMessageSender 
{
	private Context context;

	public UpdateMessageSender(Context context)
	{
		this.context = context;
	}
	
	/**
	 * An empty base URL is skipped and gives false. Only CspHttpException is caught here, so any
	 * other exception from the HTTP client passes up to the caller.
	 */
	private boolean postStatus(String serverBaseUrl, String additionalInfo)
	{
		boolean result = false;

		if(!serverBaseUrl.isEmpty())
		{
			try 
			{			
				serverBaseUrl += "/commands/updatecommandstatus";
				CspHttpClient httpClient = new CspHttpClient(context);
				String appId = "00000000-0000-0000-0000-000000000000";
				String contentType = "application/json";
				String postData = additionalInfo;
				httpClient.postRequest(serverBaseUrl, postData, contentType, appId);
				result = true;
			}
			catch (CspHttpException e) 
			{
				LogRouter.error("CspUpdateMessageSender", "REST call failed, " + e.getErrorDetails());
			}			
		}
		return result; 
	}
	
	/**
	 * Returns false before loading anything when the discovery lookup or the device identity
	 * lookup fails, or when the client id is null or empty. When load rejects the JSON, nothing is
	 * posted and false is returned.
	 */
	public boolean sendUpdate(String updateMessageJson, boolean eventTracking)
	{	
		ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(context);
		ServerInfo serverInfo =  sdc.getServerInfo(ServerNames.SERVER_COMMAND_TRACKER.toString());
		
		if (serverInfo == null)
		{
			LogRouter.info("CspUpdateMessageSender", "Failed to lookup for CommandTrack url to send new messages");
			return false;
		}
		
		String clientId = null;
		CspSessionProvider sessionProvider = new CspSessionProvider(context);
		DeviceIdentity deviceIdentity = sessionProvider.getDeviceIdentity(false);
		if(deviceIdentity == null)
		{
			LogRouter.error("CspUpdateMessageSender", "Failed to get device Id to send update event");
			return false;
		}
		clientId = deviceIdentity.getClientId();
		if ((clientId == null) || (clientId.isEmpty())) 
		{
			LogRouter.error("CspUpdateMessageSender", "Failed to get device Id to send update event");
			return false;
		}
		UpdateMessageSerializer updateMessage = new UpdateMessageSerializer(context);
		boolean result = updateMessage.load(updateMessageJson, eventTracking);
		if(result)
		{
			UpdateMessage messageData = updateMessage.getMessage();
	    	messageData.setClientId(clientId);
	    	// The toJson call just below replaces this key value with the app info id, so only the
	    	// client id survives into the JSON.
	    	messageData.setKeyValue(clientId);
			String messageJson = updateMessage.toJson();
			ArrayList<String> urls = new ArrayList<String>();
			urls.add(serverInfo.getPrimaryUrl());
			urls.add(serverInfo.getSecondaryUrl());
			// Both URLs are added even when empty. postStatus returns false for an empty one, so
			// the loop simply moves on to the next URL.
			for(String url: urls)
			{
				result = postStatus(url, messageJson);
				if(result)
				{
					LogRouter.verbose("CspUpdateMessageSender", "Uploaded update message successfully");
					break;
				}
			}
		}
		else
		{
			LogRouter.info("CspUpdateMessageSender", "Failed to load update message json passed");
		}
		return result;
	}
}
