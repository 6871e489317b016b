/*
 * Turns an incoming message JSON into an outgoing one through a wrapped MessageSerializer. load
 * parses the JSON into that serializer and records the caller's device id. serialize then sets the
 * application id, clears the group id and adds a reply_to_id field. load must succeed first,
 * because serialize compares the client id that load filled in.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.AppInfoProvider;

import org.json.JSONObject;

public class SendMessageSerializer {
	
	private final String tag = "CspSendMessageSerializer";	
	private MessageSerializer messageData = new MessageSerializer();	
	/**
	 * This field is static, so each new instance replaces the Context used by every instance's
	 * serialize.
	 */
	private static Context context;
	private String replyToId;
	private String deviceId;
	
	public SendMessageSerializer(Context context) {
		SendMessageSerializer.context = context;
	}
	
	public MessageSerializer getMessageData()
	{
		return messageData;
	}
	
	/**
	 * The device id is stored only when fromJson succeeds. A failed or throwing load keeps the
	 * earlier value, or null on a fresh instance.
	 */
	public boolean load(String messageJson, String deviceId)
	{
		JsonReader jsonReader = new JsonReader();
		boolean result = false;
		try
		{
			jsonReader.parse(messageJson, false);
			result = messageData.fromJson(messageJson);
			if(!result)
			{				
				return result;
			}
			this.deviceId = deviceId;
		}
		catch(Exception ex)
		{
			LogRouter.error(tag, "Exception in load :" + ex.getMessage());
		}
		return result;
	}
	
	public String serialize()
	{
		String message = null;
		try
		{
			JSONObject jsonParent = new JSONObject();		
			messageData.setApplicationId(AppInfoProvider.getAppInfo(context, "00000000-0000-0000-0000-000000000000").getId());	
			// Example: a message whose client id differs from the device id gets reply_to_id set
			// to the device id. A message whose client id equals the device id gets an empty
			// reply_to_id.
			if(!messageData.getClientId().equals(deviceId))
			{
				replyToId = deviceId;
			}
			else
			{
				replyToId = "";
			}			
			messageData.setGroupId("");
			jsonParent = messageData.toJson();
			if(jsonParent != null)
			{
				jsonParent.put("reply_to_id", replyToId);
				message = jsonParent.toString();
			}
		}
		catch(Exception ex)
		{
		}
		// Returns null when toJson yields null or any step throws, because the catch block leaves
		// message unset.
		return message;
	}
}
