package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the class required to deserialize the channel key, received from the registration
 *
 */
public class ChannelKeySerializer {
	
	private final String tag = "CspChannelKeySerializer";	/**< String to use as tag to log messages */
	private String channelName;	/**< channel name */
	private ChannelKeyInfoSerializer keyInfo = new ChannelKeyInfoSerializer();	/**< key info */
	
	/**
	 * Constructor
	 */
	public ChannelKeySerializer() {
		
	}

	/**
	 * get the channel name
	 * @return string containing channel name
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * deserialize the json to objects
	 * @param jsonVal	- data to be deserialized
	 * @return boolean	- true if success, false otherwise
	 */
	public boolean fromJson(String jsonVal) {
		// Success requires the nested "keys" value to parse through ChannelKeyInfoSerializer.
		// channelName is set even when that nested parse fails.
		boolean result = false;
		JsonReader jReader = new JsonReader();
		try {
			jReader.parse(jsonVal, false);
			channelName = jReader.getValue("c_nm", true, false, false);
			// "keys" is fetched as a string and reparsed by the nested serializer.
			if(keyInfo.fromJson(jReader.getValue("keys", true, false, false)))
				result = true;
		}catch(Exception e) {
			LogRouter.error(tag, "Exception in load :" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * gets the channel key info
	 * @return ChannelKeyInfoSerializer
	 */
	public ChannelKeyInfoSerializer getKeyInfo() {
		return keyInfo;
	}

	/**
	 * serialize the data to Json String
	 * @return	string containing json form of the json object
	 */
	public JSONObject toJson() {
		// Uses the same key names as fromJson ("c_nm", "keys"), so JSON stored by ChannelKeyStore
		// parses back through ChannelDetailSerializer.fromJson.
		JSONObject jObj = null;
		try {
			jObj = new JSONObject();
			jObj.put("keys", keyInfo.toJson());
			jObj.put("c_nm", channelName);
		} catch (JSONException e) {
			jObj = null;
		}
		return jObj;
	}
}
