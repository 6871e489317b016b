/*
 * Holds the app and device fields of a channel update and writes them as one flat JSON object with
 * snake_case keys, which UpdateChannelSerializer nests under channel_request.
 */
package com.zenrivio.csp.core.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChannelRequest 
{
	private String applicationId;
	private String clientId;
	private String countryCode;
	private String os;
	private String devType;
	private String nonce;
	/**
	 * No method in this class changes this field, so product_key is always written as an empty
	 * string.
	 */
	private String productKey = "";
	private final String tag = "CspUpdateChannelRequest";
	
	public UpdateChannelRequest()
	{
	}
	
	/**
	 * A field that was never set holds null, and org.json's put with a null value removes the key,
	 * so unset fields are left out of the object. The method returns null when a put throws
	 * JSONException.
	 */
	public JSONObject toJson()
	{
		JSONObject jsonParent = null;
		try
		{
			jsonParent = new JSONObject();
			jsonParent.put("application_id", applicationId);
			jsonParent.put("client_id", clientId);
			jsonParent.put("country_code", countryCode);
			jsonParent.put("os", os);
			jsonParent.put("dev_type", devType);
			jsonParent.put("nonce", nonce);
			jsonParent.put("product_key", productKey);
		}
		catch(JSONException ex)
		{
			jsonParent = null;
		}
		return jsonParent;
	}	
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}	
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setOs(String os) {
		this.os = os;
	}
	
	public void setDevType(String devType) {
		this.devType = devType;
	}
	
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
}
