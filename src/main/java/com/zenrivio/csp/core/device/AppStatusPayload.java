/*
 * Holds a single app status string and renders it as a JSON object under the key app_status, with
 * an empty string standing in when unset.
 */
package com.zenrivio.csp.core.device;

import org.json.JSONObject;

class AppStatusPayload {
	private String appStatus;

	public String getAppStatus() {
		if (appStatus == null) {
			return "";
		}
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("app_status", this.getAppStatus());
		} catch (Exception ex) {
			// Do nothing
		}
		return obj;
	}
}
