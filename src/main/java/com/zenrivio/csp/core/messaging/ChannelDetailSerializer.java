package com.zenrivio.csp.core.messaging;

import java.util.ArrayList;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class required deserialize the channel info received from the
 * registration
 *
 */
public class ChannelDetailSerializer {
	
	private final String tag = "CspChannelDetailSerializer";	/**< String to use as tag to log messages */
	private ArrayList<ChannelKeySerializer> channelKeys = new ArrayList<ChannelKeySerializer>();	/**< array of channel details */
	private String ttl;	/**< ttl value */
	
	/**
	 * Constructor
	 */
	public ChannelDetailSerializer() {
		
	}
	
	/**
	 * gets the ttl
	 * @return String 	ttl value
	 */
	public String getTtl() {
		return ttl;
	}

	/**
	 * sets the ttl
	 * @param ttl		- ttl value
	 */
	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	/**
	 * serialize the data to Json String
	 * @return	string containing json form of the json object
	 */
	public String toJson() {
		JSONObject jObj = null;
		String result = null;
		try {
			jObj = new JSONObject();
			JSONArray channelKeyArray = new JSONArray();
			for(ChannelKeySerializer ck : channelKeys) {
				channelKeyArray.put(ck.toJson());
			}
			jObj.put("ChannelKeys", channelKeyArray);
			jObj.put("ttl", ttl);
			result = jObj.toString();
		} catch(JSONException e) {
			
		}
		// Null when building the JSON fails.
		return result;
	}
	
	/**
	 * deserialize the json to objects
	 * @param jsonVal	- data to be deserialized
	 * @return boolean	- true if success, false otherwise
	 */
	public boolean fromJson(String jsonVal) {
		boolean result = false;
		JsonReader jReader = new JsonReader();
		try {
			jReader.parse(jsonVal, false);
			ttl = jReader.getValue("ttl", true, false, false);
			// ChannelKeys is fetched as a string and then reparsed as a JSON array.
			String chanJson = jReader.getValue("ChannelKeys", true, false, false);
			JSONArray chanVal = new JSONArray(chanJson);
			for(int i=0; i < chanVal.length();i++) {
				JSONObject obj = chanVal.getJSONObject(i);
				ChannelKeySerializer ckSerializer = new ChannelKeySerializer();
				// One bad entry makes the whole parse return false, but entries already parsed
				// stay in channelKeys.
				if(ckSerializer.fromJson(obj.toString()) == false)
					return false;
				channelKeys.add(ckSerializer);
			}
			result = true;
		} catch(Exception e) {
			LogRouter.error(tag, "Exception in load :" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * computes the expiry time
	 * @return	long	- expiryTime in millisec
	 */
	public long getExpiryTime() {
		// Treats ttl as a duration in milliseconds and turns it into an absolute expiry time, e.g.
		// ttl "3600000" read at now=T gives T+3600000. Long.parseLong throws on a null or
		// non-numeric ttl, and this method does not catch it.
		long ttlVal = Long.parseLong(ttl, 10);
		ttlVal += System.currentTimeMillis();
		return ttlVal;
	}
	
	/**
	 * check if the given keys are expired or not
	 * @return	boolean	- true if expired; else false
	 */
	public boolean isExpired() {
		// Here ttl is compared as an absolute time. That holds only after ChannelKeyStore has
		// replaced it with the stored column value, which storeChannelDetails writes from
		// getExpiryTime.
		if(System.currentTimeMillis() > Long.parseLong(ttl))
			return true;
		return false;
	}

	/**
	 * gets the list of channel key details
	 * @return	ArrayList 	- list of all channels
	 */
	public ArrayList<ChannelKeySerializer> getChannelKeys() {
		return channelKeys;
	}
}
