/*
 * Combines a channel map and an UpdateChannelRequest into one JSON string with "channels" and
 * "channel_request" members. Callers fill both parts through the getters before calling toJson.
 */
package com.zenrivio.csp.core.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChannelSerializer 
{
	private final String tag = "CspUpdateChannelSerializer";
	private ChannelSerializer channels = new ChannelSerializer();
	private UpdateChannelRequest request = new UpdateChannelRequest();
	
	public UpdateChannelSerializer()
	{
	}
	
	public ChannelSerializer getChannels()
	{
		return this.channels;
	}
	
	public UpdateChannelRequest getRequest()
	{
		return this.request;
	}
	
	/**
	 * Returns null instead of a partial string when either put throws.
	 */
	public String toJson()
	{
		JSONObject jsonParent = null;
		String message = null;
		try
		{
			jsonParent = new JSONObject();
			jsonParent.put("channels", channels.toJson());
			jsonParent.put("channel_request", request.toJson());
			message = jsonParent.toString();
		}
		catch(JSONException ex)
		{			
		}
		return message;
	}
}
