package com.zenrivio.csp.core.cache;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONObject;

/**
 * This class holds WsResponse
 *
 */
public class CdcWsResponse {

	private String json;
	Context context;

	public CdcWsResponse(Context context, String json) {
		this.context = context;
		this.json = json;
	}

	/**
	 * This method returns json
	 * @return json json
	 */
	public String getJson() {
		return json;
	}

	/**
	 * This method sets status
	 * @param status status
	 */
	public void setStatus(String status) {
		try {
			JSONObject obj = new JSONObject(json);

			// Any existing status is replaced, so the field appears once. If json is not a JSON
			// object, for example "", it stays unchanged and only an error is logged.
			if (obj.has("status")) {
				obj.remove("status");
			}
			obj.put("status", status);
			json = obj.toString();
		} catch (Exception e) {
			LogRouter.error("CdcWsResponse",
					"Exception in setStatus : " + e.getMessage());
		}
	}

	/**
	 * This method returns the ttl value of the response
	 * @return ttl value, or -1 if it can't be read
	 */
	public int getTtl() {
		// Stays -1 when json is unparsable, lacks "ttl", or holds a non-integer value.
		int iInterval = -1;
		try {
			JSONObject obj = new JSONObject(json);
			iInterval = Integer.valueOf(obj.getString("ttl"));
		} catch (Exception e) {
			LogRouter.error("CdcWsResponse",
					"Exception in getRefreshInterval : " + e.getMessage());
		}
		return iInterval;
	}
}
