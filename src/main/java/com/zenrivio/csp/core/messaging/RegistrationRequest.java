package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

/**
 * The class required to deserialize the server requests
 *
 */
public class RegistrationRequest {

	private final String tag = "CspRegisterationRequest";	/**< String to use as tag to log messages */
	private String appId;	/**< app Id for registration */
	private String eventId;	/**< event ID */
	private String intentFilter;	/**< intent filter */
	private String channels;	/**< all channels */
	private String methodName;	/**< method name */
	
	/**
	 * Constructor
	 */
	public RegistrationRequest() {
		
	}
	
	/**
	 * gets the appId
	 * @return String 	- contains appId
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * Deserialize the json String
	 * @param jsonVal	- string to deserialize
	 * @return boolean	- true if success, false otherwise
	 */
	public boolean fromJson(String jsonVal) {
		// A null appid makes length() throw, which is caught and logged, and false is returned.
		boolean result = false;
		JsonReader jReader = new JsonReader();
		try {
			jReader.parse(jsonVal, false);
			appId = jReader.getValue("appid", true, false, false);
			// appid may be at most 64 characters and eventid at most 50. Longer values return
			// false without logging, and fields read before the failing check stay set.
			if(appId.length() <= 64) {
				eventId = jReader.getValue("eventid", true, false, false);
				if(eventId.length() <= 50) {
					intentFilter = jReader.getValue("intent_filter", true, false, false);
					// channels and methodname are optional. Only methodName is normalized, to ""
					// when null, and channels is left as read.
					channels = jReader.getValue("channels", false, false, false);
					methodName = jReader.getValue("methodname", false, false, false);
					if(methodName == null)
						methodName = "";
					result = true;
				}
			}
		}catch(Exception e) {
			LogRouter.error(tag, "Exception in load: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * get the event id
	 * @return string 	- contains event ID
	 */
	public String getEventId() {
		return eventId;
	}
	
	/**
	 * gets the intent filter 
	 * @return string 	- contains filter intent
	 */
	public String getIntentFilter() {
		return intentFilter;
	}
	
	/**
	 * gets the channel detals
	 * @return string 	- contains channel details
	 */
	public String getChannels() {
		return channels;
	}
	
	/**
	 * gets the method name
	 * @return string 	- contains method name
	 */
	public String getMethodName() {
		return methodName;
	}
}
