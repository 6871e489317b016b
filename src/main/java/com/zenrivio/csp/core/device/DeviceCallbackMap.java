/*
 * Maps keys to enrollment bodies and renders them as JSON, where each key holds a one-element
 * array containing that body's toJson result.
 */
package com.zenrivio.csp.core.device;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceCallbackMap{
	private HashMap<String,EnrollmentBody> callbacks;
	
	public HashMap<String,EnrollmentBody> getCallbacks(){
		return callbacks == null ? new HashMap<String,EnrollmentBody>() : callbacks;
	}
	public void setCallbacks(HashMap<String,EnrollmentBody> callbacks){
		this.callbacks = callbacks;
	}
	
	public JSONObject toJSON(){
		JSONObject jsonobj = new JSONObject();
		try{
		for(String key : getCallbacks().keySet()){
			JSONArray jsonarr = new JSONArray();
			jsonarr.put(getCallbacks().get(key).toJson());
			jsonobj.put(key, jsonarr);	
		}
		}catch(Exception ex){}
		return jsonobj;
	}
}
