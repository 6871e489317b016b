package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class required deserialize the channel key info received from the
 * registration
 *
 */
public class ChannelKeyInfoSerializer {

	private final String tag = "CspChannelKeyInfoSerializer";	/**< String to use as tag to log messages */
	private String authorization;	/**< string for authorization data */
	private String senderId;	/**< string for senderId */
	
	/**
	 * Constructor
	 */
	public ChannelKeyInfoSerializer() {
		
	}
	
	/**
	 * get the sender id
	 * @return String	- contains sender ID
	 */
	public String getSenderId() {
		return senderId;
	}

	/**
	 * deserialize the json to objects
	 * @param jsonVal	- data to be deserialized
	 * @return boolean	- true if success, false otherwise
	 */
	public boolean fromJson(String jsonVal) {
		// Any exception from parsing or lookup yields false. A field read before the failure keeps
		// its new value.
		boolean result = false;
		JsonReader jReader = new JsonReader();
		try {
			jReader.parse(jsonVal, false);
			authorization = jReader.getValue("Authorization", true, false, false);
			senderId = jReader.getValue("SenderId", true, false, false);
			result = true;
		}catch(Exception e) {
			LogRouter.error(tag, "Exception in load :" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * serialize the data to Json String
	 * @return	string containing json form of the json object
	 */
	public JSONObject toJson() {
		// Returns null instead of throwing. ChannelKeySerializer.toJson nests this result under
		// "keys", and org.json drops a key whose value is null.
		JSONObject jObj = null;
		try {
			jObj = new JSONObject();
			jObj.put("Authorization", authorization);
			jObj.put("SenderId", senderId);
		} catch(JSONException e) {
			jObj = null;
		}
		return jObj;
	}
}
