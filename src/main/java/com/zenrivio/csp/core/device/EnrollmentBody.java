/*
 * Groups a policy payload and an app status payload and renders them as nested JSON objects under
 * PP and sdk; an unset part is rendered from a fresh default instance.
 */
package com.zenrivio.csp.core.device;

import org.json.JSONObject;

class EnrollmentBody {
	private PolicyPayload policy;
	private AppStatusPayload sdk;

	public PolicyPayload getPolicy() {
		if (policy == null) {
			return new PolicyPayload();
		}
		return policy;
	}

	public void setPolicy(PolicyPayload policy) {
		this.policy = policy;
	}

	public void setSdk(AppStatusPayload sdk) {
		this.sdk = sdk;
	}

	public AppStatusPayload getSdk() {
		if (sdk == null) {
			return new AppStatusPayload();
		}
		return sdk;
	}

	/**
	 * Both keys are written even when neither part was ever set.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("PP", getPolicy().toJson());
			obj.put("sdk", getSdk().toJson());
		} catch (Exception ex) {
			// Do nothing
		}
		return obj;
	}
}
