/*
 * Builds the enrollment request body as a JSON string with three top-level parts: enroll_request
 * from the client info, key_types and apps. Unset parts are rendered from new default instances.
 */
package com.zenrivio.csp.core.device;

import org.json.JSONObject;

import com.zenrivio.csp.common.log.LogRouter;

public class EnrollmentRequest {
	private ClientInfo clientInfo;
	private EnrollmentExtras keyTypes;
	private DeviceCallbackMap apps;
	private static final String CSP_ENROLLMENT_REQ = "CspEnrollmentRequest";

	public ClientInfo getClientInfo() {
		if (clientInfo == null) {
			return new ClientInfo();
		}
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public EnrollmentExtras getKeyTypes() {
		if (keyTypes == null) {
			return new EnrollmentExtras();
		}
		return keyTypes;
	}

	public void setKeyTypes(EnrollmentExtras k) {
		this.keyTypes = k;
	}

	public DeviceCallbackMap getApps() {
		if (apps == null) {
			return new DeviceCallbackMap();
		}
		return apps;
	}

	public void setApps(DeviceCallbackMap apps) {
		this.apps = apps;
	}

	/**
	 * Returns an empty string, not partial JSON, when any part throws, because the string is only
	 * assigned after all three puts succeed.
	 */
	public String toJson() {
		String reqJson = "";
		try {
			JSONObject json = new JSONObject();
			json.put("enroll_request", getClientInfo().toJson());
			json.put("key_types", getKeyTypes().toJSON());
			json.put("apps", getApps().toJSON());
			reqJson = json.toString();
		} catch (Exception ex) {
			LogRouter.error(CSP_ENROLLMENT_REQ,
					"Exception in toJSON" + ex.getMessage());
		}
		return reqJson;
	}
}
