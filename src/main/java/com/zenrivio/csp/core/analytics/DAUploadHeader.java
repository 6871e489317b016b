/*
 * Holds the header values sent with an analytics event upload and turns them into one JSON object;
 * a caller fills each value through its setter, then calls toJson.
 */
package com.zenrivio.csp.core.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DAUploadHeader {
	private String clientId;
	/**
	 * Sizes and the timestamp are kept as strings and sent exactly as set.
	 */
	private String collectionLogSize;
	private String timestamp;
	private String eventLogSize;
	private String deviceType;
	private String deviceOs;
	private String swId;
	private String hwId;
	private String affId;
	private String appId;
	private String culture;
	
	/**
	 * Copies each field under its wire key, which differs from the field name (clientId becomes
	 * "clientid", hwId becomes "hw_id"). A field still null is left out, because org.json drops a
	 * key whose value is null. Returns null instead of throwing if any put fails, so callers must
	 * check the result.
	 */
	public JSONObject toJson() {

	    JSONObject jsonObject;
	    try {
	    	jsonObject = new JSONObject();
	    	 jsonObject.put("clientid", clientId);
	    	 jsonObject.put("collection_log_size", collectionLogSize);
	    	 jsonObject.put("timestamp", timestamp);
	    	 jsonObject.put("device_type", deviceType);
	    	 jsonObject.put("event_log_size", eventLogSize);
	    	 jsonObject.put("device_os", deviceOs);
	    	 jsonObject.put("app_id", appId);
	    	 jsonObject.put("affid", affId);
	    	 jsonObject.put("culture", culture);
	    	 jsonObject.put("hw_id", hwId);
	    	 jsonObject.put("sw_id", swId);
	    } catch (JSONException e) {
	    	jsonObject =  null;
	    }
	     
	    return jsonObject;	
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCollectionLogSize(String collectionLogSize) {
		this.collectionLogSize = collectionLogSize;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEventLogSize(String eventLogSize) {
		this.eventLogSize = eventLogSize;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAffId(String affId) {
		this.affId = affId;
	}

	public void setCulture(String culture) {
		this.culture = culture;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}
}
