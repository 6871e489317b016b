/*
 * Collects the identifying fields a client sends when enrolling and renders them as one flat JSON
 * object. Every getter turns a null field into an empty string (or an empty map), so toJson writes
 * each fixed key even for fields never set. Entries from the extra parameter map are written after
 * the fixed keys, at the same level.
 */
package com.zenrivio.csp.core.device;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

class ClientInfo {

	private String clientId;
	private String nonce;
	private String devType;
	private String os;
	private String applicationId;
	private String hwId;
	private String swId;
	private String machineName;
	private String locale;
	private String additionalInfo;
	private String newNonce;
	private String sdkVersion;
	/**
	 * Extra key/value pairs merged into the top level of the JSON; a key that matches a fixed name
	 * such as client_id replaces the fixed value, since it is written later.
	 */
	private HashMap<String, String> extraParams;

	public String getClientId() {
		return clientId == null ? "" : clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getNonce() {
		return nonce == null ? "" : nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getDevType() {
		return devType == null ? "" : devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getOs() {
		return os == null ? "" : os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getApplicationId() {
		return applicationId == null ? "" : applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getHwId() {
		return hwId == null ? "" : hwId;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}

	public String getSwId() {
		return swId == null ? "" : swId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}

	public String getMachineName() {
		return machineName == null ? "" : machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getLocale() {
		return locale == null ? "" : locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getAdditionalInfo() {
		return additionalInfo == null ? "" : additionalInfo;
	}

	public void setNewNonce(String newNonce) {
		this.newNonce = newNonce;
	}

	public String getNewNonce() {
		return newNonce == null ? "" : newNonce;
	}

	public void setExtraParams(HashMap<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * Declared as Object but returns a JSONObject; any exception while filling it is swallowed,
	 * leaving whatever keys were already put.
	 */
	public Object toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("client_id", this.getClientId());
			jsonObj.put("nonce", this.getNonce());
			jsonObj.put("dev_type", this.getDevType());
			jsonObj.put("os", this.getOs());
			jsonObj.put("application_id", this.getApplicationId());
			jsonObj.put("hw_id", this.getHwId());
			jsonObj.put("sw_id", this.getSwId());
			jsonObj.put("machine_name", this.getMachineName());
			jsonObj.put("locale", this.getLocale());
			jsonObj.put("new_nonce", this.getNewNonce());
			jsonObj.put("sdk_version", this.getSdkVersion());
			jsonObj.put("additional_info", this.getAdditionalInfo());
			// getExtraParams never returns null, so the loop simply runs zero times when no extra
			// map was set.
			HashMap<String, String> map = this.getExtraParams();
			Set<String> keys = map.keySet();
			for (String key : keys) {
				jsonObj.put(key, map.get(key));
			}
		} catch (Exception ex) {
			// DO nothing
		}
		return jsonObj;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getSdkVersion() {
		return sdkVersion == null ? "" : sdkVersion;
	}

	/**
	 * An unset map yields a new empty map on each call, which is not stored, so entries added to
	 * it are not kept.
	 */
	public HashMap<String, String> getExtraParams() {
		return extraParams == null ? (new HashMap<String, String>())
				: extraParams;
	}
}
