/*
 * Holds string extras and copies them into a flat JSON object; a null map reads as empty.
 */
package com.zenrivio.csp.core.device;

import com.zenrivio.csp.common.log.LogRouter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalEnrollmentInfo{
	private HashMap<String,String> extras;
	
	public HashMap<String,String> getExtras(){
		return extras == null ? new HashMap<String,String>() : extras;
	}
	public void setExtras(HashMap<String,String> extras){
		this.extras = extras;
	}
	
	public JSONObject toJSON() {
		JSONObject jsonobj = new JSONObject();
		try {
			// The size check on the null-safe getter guarantees the field is non-null before the
			// loop reads it directly.
			if (getExtras().size() > 0) {
				for (String key : extras.keySet()) {
					jsonobj.put(key, extras.get(key));
				}
			}
		} catch (JSONException e) {
			LogRouter.error("CspAdditionalEnrollmentInfo","Exception in toJSON "+e.getMessage());
		}
		return jsonobj;
	}
}
