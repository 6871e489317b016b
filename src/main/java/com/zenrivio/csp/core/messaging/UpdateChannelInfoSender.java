/*
 * Sends one channel name and value pair to the messaging server. sendUpdate builds an
 * UpdateChannelSerializer and has fillRequest fill its request from the registration store, device
 * utilities and the session's device identity. It then serializes the request and posts it to the
 * discovered messaging URLs in order, stopping at the first success. Each failure along the way is
 * logged and reported as false.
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
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateChannelInfoSender 
{	
	/**
	 * Appended to each server base URL, so a base of "X" is posted to "X/updatechannelinfo".
	 */
	private String updateChannelPath = "/updatechannelinfo";
	private Context context;
	
	public UpdateChannelInfoSender(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns null when service discovery has no entry for the messaging server. Otherwise the
	 * list holds the primary URL and then the secondary URL, and skips either one that is empty,
	 * so it has zero, one or two entries.
	 */
	private ArrayList<String> getServerUrls()
	{
		ArrayList<String> urls = new ArrayList<String>();
		ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(context);
		ServerInfo serverInfo =  sdc.getServerInfo(ServerNames.SERVER_MSG.toString());
		if (serverInfo == null)
		{
			// Server end point information not available.
			LogRouter.error("CspUpdateChannelInfo", "CspServiceDiscovery: could not retrieve server info");
			urls = null;
		}
		else
		{
			if(!serverInfo.getPrimaryUrl().isEmpty())
			{
				urls.add(serverInfo.getPrimaryUrl());
			}
			if(!serverInfo.getSecondaryUrl().isEmpty())
			{
				urls.add(serverInfo.getSecondaryUrl());
			}
		}
		return urls;
	}
	
	/**
	 * Uses the first app id from the registration store as the request's application id. The
	 * client id and nonce both come from the same device identity. It returns false when no
	 * identity is available or when any step throws.
	 */
	private boolean fillRequest (UpdateChannelSerializer updateData)
	{
        boolean result = true; 
		try
		{
			AppRegistrationStore appRegistration = new AppRegistrationStore(context);
			ArrayList<String> appIds = appRegistration.getAppIds();
			if(appIds.isEmpty())
        	{
        		LogRouter.error("CspUpdateChannelInfo", "prepareUpdateQuery(): 0 apps found in registration store.");			        		
        	}		
			UpdateChannelRequest request = updateData.getRequest();
			request.setApplicationId(appIds.get(0));
			request.setOs(AppUtils.getOs());
			request.setCountryCode(AppUtils.getCountryCode());
			request.setDevType(AppUtils.getDevType(context));		
			DeviceIdentity deviceIdentity = new CspSessionProvider(context).getDeviceIdentity(false);
			if(deviceIdentity == null)
			{
				result =false;
				LogRouter.error("CspUpdateChannelInfo", "Failed in device id/nonce lookup for messaging");
			}
			else
			{				
				request.setClientId(deviceIdentity.getClientId());
				request.setNonce(deviceIdentity.getNonce());				
			}			
		}
		catch(Exception ex)
		{
			result = false;
			LogRouter.error("CspUpdateChannelInfo", ex.getMessage());
		}
		return result;
	}
	
	public boolean sendUpdate(String channelName, String channelValue)
	{
		UpdateChannelSerializer updateData = new UpdateChannelSerializer();
		boolean result = false;
		try
		{
			ChannelSerializer channels = new ChannelSerializer();
			// The pair goes into a fresh ChannelSerializer and is then copied into updateData's
			// own channel map, because that map is the one updateData.toJson writes.
			channels.getChannelMap().put(channelName, channelValue);
			HashMap<String, String> tempChannels = updateData.getChannels().getChannelMap();
			tempChannels.putAll(channels.getChannelMap());
			
			if (fillRequest(updateData) == false)
			{
				LogRouter.error("CspUpdateChannelInfo", "prepareUpdateQuery failed");
				return result;
			}
			
			String additionalInfo = updateData.toJson();
			
			ArrayList<String> urls = getServerUrls();
			// URLs are tried in list order, so the secondary URL is used only after the post to
			// the primary URL fails.
			for(String serverUrl : urls)
			{
				result = postToServer(serverUrl, additionalInfo);
				if(result)
				{
					LogRouter.verbose("CspUpdateChannelInfo", "UpdateChannelInfo: successful.");
					return result;
				}
				LogRouter.verbose("CspUpdateChannelInfo", "UpdateChannelInfo: " + serverUrl + "failed.");
			}
			LogRouter.error("CspUpdateChannelInfo", "UpdateChannelInfo: all servers failed.");
		}
		catch(Exception ex)
		{			
		}
		return result;
	}
	
	/**
	 * Returns false for an empty base URL or when the HTTP call throws. Otherwise it returns true
	 * as soon as postRequest returns without throwing.
	 */
	public boolean postToServer(String serverBaseUrl, String additionalInfo)
	{
		boolean result = false;

		if(!serverBaseUrl.isEmpty())
		{
			try 
			{			
				serverBaseUrl += this.updateChannelPath;
				CspHttpClient httpClient = new CspHttpClient(context);
				String appId = "00000000-0000-0000-0000-000000000000";
				String contentType = "application/json";
				String postData = additionalInfo;
				httpClient.postRequest(serverBaseUrl, postData, contentType, appId);
				result = true;
			} 
			catch (Exception e) 
			{
				LogRouter.error("CspUpdateChannelInfo", "REST call failed: " + e.getMessage());
			}
		}
		return result;
	}
}
