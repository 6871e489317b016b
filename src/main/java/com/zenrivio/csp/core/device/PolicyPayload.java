/*
 * Renders key types under key_types and flattens the extra parameters into the same JSON object;
 * unset fields fall back to fresh defaults that are not stored.
 */
package com.zenrivio.csp.core.device;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

class PolicyPayload {
	private EnrollmentExtras keyTypes;
	private HashMap<String, String> extraParams;

	public EnrollmentExtras getKeyTypes() {
		if (keyTypes == null) {
			return new EnrollmentExtras();
		}
		return keyTypes;
	}

	public void setExtraParams(HashMap<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	public HashMap<String, String> getExtraParams() {
		if (extraParams == null) {
			return (new HashMap<String, String>());
		}
		return extraParams;
	}

	public void setKeyTypes(EnrollmentExtras keyTypes) {
		this.keyTypes = keyTypes;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("key_types", getKeyTypes().toJSON());
			HashMap<String, String> exMap = getExtraParams();
			Set<String> keys = exMap.keySet();
			// Extra keys are written after key_types, so an extra key named key_types replaces it;
			// exceptions are swallowed and keep the keys put so far.
			for (String key : keys) {
				obj.put(key, getExtraParams().get(key));
			}
		} catch (Exception ex) {
			// Do nothing
		}
		return obj;
	}
}
