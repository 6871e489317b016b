/*
 * Reads a command status update from JSON and rewrites it for the tracker. load parses the command
 * id and status and decides whether the status should be reported. toJson fills the key type, key
 * value, application id and group id, then builds the outgoing object. getMessage exposes the same
 * UpdateMessage, so callers can change fields between load and toJson.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.AppInfoProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageSerializer 
{
	private final String tag = "CspUpdateMessageSerializer";
	private UpdateMessage message = new UpdateMessage();	
	/**
	 * This field is static, so the newest instance's Context is the one every toJson call uses.
	 */
	private static Context context;
    
    public UpdateMessageSerializer(Context context)
    {
    	UpdateMessageSerializer.context = context;
    }
    
    public UpdateMessage getMessage()
    {
    	return message;
    }
    
    /**
     * Returns true only when the status passes the filter below; a parse or read exception is
     * logged and gives false. The command id and status are stored before the check, so getMessage
     * holds the parsed values even when the result is false.
     */
    public boolean load(String updateJson, boolean eventTracking)
	{
		JsonReader jsonReader = new JsonReader();
		boolean result = false;
		try
		{			
			jsonReader.parse(updateJson, false);
   	    	message.setCommandUniqueId(jsonReader.getString("command_unique_id",true,false,false));
   	    	message.setCommandStatus(jsonReader.getString("command_status",true,false,false));
   	    	String commandStatusStr = message.getCommandStatus();
   	    	// Acknowledged is only reported when event tracking is on; Created and NotApplicable never are
   	    	if(eventTracking || !CommandStatus.Acknowledged.toString().equals(commandStatusStr))
   	    	{
   	    		if(CommandStatus.Created.toString().equals(commandStatusStr) || CommandStatus.NotApplicable.toString().equals(commandStatusStr))
   	    		{
   	    		}
   	    		else
   	    		{	   	    		
   	    			result = true;
   	    		}
   	    	}   	    	
		}
		catch(Exception ex)
		{
			LogRouter.error(tag, "Exception in load :" + ex.getMessage());
		}
		return result;
	}
    
    public String toJson()
    {
    	JSONObject jsonParent = new JSONObject();    	
    	String jsonStr = null;
    	try
    	{
	    	// The key value and the application id both become the app info id, so any key value
	    	// set before this call is overwritten. For example, the client id that
	    	// UpdateMessageSender sets is replaced here.
	    	message.setKeyType("ClientId");
	    	message.setKeyValue(AppInfoProvider.getAppInfo(context, "00000000-0000-0000-0000-000000000000").getId());
	    	message.setApplicationId(message.getKeyValue());
	    	message.setGroupId("");
	    	jsonParent.put("command_unique_id", message.getCommandUniqueId());
	    	jsonParent.put("command_status", message.getCommandStatus());
	    	jsonParent.put("command_status_blob", message.getCommandStatusBlob());
	    	jsonParent.put("key_value", message.getKeyValue());
	    	jsonParent.put("key_type", message.getKeyType());
	    	jsonParent.put("client_id", message.getClientId());
	    	jsonParent.put("application_id", message.getApplicationId());
	    	jsonParent.put("group_id", message.getGroupId());	    	
	    	jsonStr = jsonParent.toString();   
    	}
    	catch(JSONException ex)
    	{    		
    	}
    	// Returns null when any put throws JSONException.
    	return jsonStr;
    }
}
