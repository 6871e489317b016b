package com.zenrivio.csp.core.device;

import com.zenrivio.csp.common.json.CspJsonObject;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info: This class is used to de-serialize the Enrollment extras (data field in request body)
 * and also serialize the data that were parsed.
 */

public class EnrollmentDataSerializer {
	private HashMap<String,String> data = new HashMap<String,String>();
	private AdditionalEnrollmentInfo userInfo;
	
	public HashMap<String,String> getData(){
		return data==null?new HashMap<String,String>() : data;
	}
	public void setData(HashMap<String,String> data){
		this.data = data;
	}
	
	/**
	 * Loads the enrollment data and the user info from the given JSON
	 * @return true if data loaded else false
	 */
	public boolean load(String json){
		CspJsonObject jsonObj = new CspJsonObject();
		try {
			jsonObj.load(json, false);
			data = jsonObj.toMap();
			// Reset on every load so user info from an earlier load is not carried over.
			userInfo = new AdditionalEnrollmentInfo();
			String s = data.get("user_info");
			// user_info is moved out of data and parsed as its own object, e.g.
			// {"a":"1","user_info":{"n":"x"}} gives data {a:1} and extras {n:x}.
			if(s!=null && !s.isEmpty()){
				data.remove("user_info");
				CspJsonObject infoJ = new CspJsonObject();
				infoJ.load(s, false);
				userInfo.setExtras(infoJ.toMap());
			}
		} catch (Exception ex) {
			LogRouter.error("CspEnrollmentDataSerializer",
					"Exception in load :" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	public AdditionalEnrollmentInfo getUserInfo(){
		return userInfo==null?new AdditionalEnrollmentInfo():userInfo;
	}
	
	/**
	 * Writes data back as top-level keys with user_info as a nested object, {} when none was
	 * loaded; returns "" on a JSONException.
	 */
	public String serialize(){
		JSONObject jsonobj = null;
		try{
		jsonobj = new JSONObject();
		if (getData().size() > 0) {
			for (String key : data.keySet()) {
				jsonobj.put(key, data.get(key));
			}
		}
		jsonobj.put("user_info", getUserInfo().toJSON());
		}catch(JSONException ex){
			LogRouter.error("CspEnrollmentDataSerializer","Exception in toJSON "+ ex.getMessage());
			return "";
		}
		return jsonobj.toString();
	}
}
