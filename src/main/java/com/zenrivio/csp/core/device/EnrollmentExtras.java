/*
 * Holds string key/value pairs and copies them into a flat JSON object; a null map reads as empty.
 */
package com.zenrivio.csp.core.device;

import java.util.HashMap;

import org.json.JSONObject;

class EnrollmentExtras {
	private HashMap<String,String> values;

	public HashMap<String,String> getValues(){
		return values == null ? new HashMap<String,String>() : values;
	}
	public void setValues(HashMap<String,String> values){
		this.values = values;
	}
	
	public JSONObject toJSON(){
		JSONObject jsonobj = new JSONObject();
		try{
		for(String key : getValues().keySet()){
			jsonobj.put(key, getValues().get(key));	
		}
		}catch(Exception ex){}
		return jsonobj;
	}
}
