package com.zenrivio.csp.core.messaging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class required serialize the channel info for particular registered app id
 *
 */
public class ChannelSerializer {
	
	private final String tag = "CspChannelSerializer";	/**< String to use as tag to log messages */
	private HashMap<String, String> channelMap = new HashMap<String, String>();	/**< contains channelmap */
	
	/**
	 * Constructor
	 */
	public ChannelSerializer() {
		
	}
	
	/**
	 * get the channelmap
	 * @return HashMap	- channel map
	 */
	public HashMap<String, String> getChannelMap() {
		// Returns the live map, so callers fill it directly.
		return channelMap;
	}

	/**
	 * serialize the data to Json String to pack it for next message
	 * @return	string containing json form of the json object
	 */
	public JSONObject toJson() {
		// Each map entry becomes a top-level key. An empty map yields {}, and null values are
		// dropped by org.json. Returns null if a put fails.
		JSONObject jObj = null;
		try {
			jObj = new JSONObject();
			if(channelMap.size() > 0) {
				for(String channel : channelMap.keySet()) {
					jObj.put(channel, channelMap.get(channel));
				}
			}
		}catch(JSONException e) {
			jObj = null;
		}
		return jObj;
	}
}
