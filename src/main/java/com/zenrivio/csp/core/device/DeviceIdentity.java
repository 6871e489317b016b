package com.zenrivio.csp.core.device;

import com.zenrivio.csp.common.json.CspJsonObject;
import com.zenrivio.csp.common.log.LogRouter;

/**
 * Device Identity details
 */
public class DeviceIdentity {
	private String clientId, nonce;
	private long ttl;

	public DeviceIdentity() {
	}

	/**
	 * Returns the client id
	 */
	public String getClientId() {
		return clientId == null ? "" : clientId;
	}

	/**
	 * Set the ttl value
	 */
	public void setTtl(long ttl){
		this.ttl = ttl;
	}
	
	/**
	 * Sets the clientId retrieved
	 */
	public void setClientId(String clientId){
		this.clientId = clientId;
	}
	
	/**
	 * Returns the nonce
	 */
	public String getNonce() {
		return nonce == null ? "" : nonce;
	}
	/**
	 * Sets the nonce 
	 */
	public void setNonce(String nonce){
		this.nonce = nonce;
	}
	
	/**
	 * Returns TTL
	 */
	public long getTtl(){
		return ttl;
	}
	
	/**
	 * Loads the client id, nonce and ttl from the given JSON
	 */
	public boolean load(String json){
		// Fields assigned before a failure keep their new values even though false is returned.
		CspJsonObject jsonObj = new CspJsonObject();
		try {
			jsonObj.load(json, false);
			clientId = jsonObj.getString("client_id", true, false, false);
			nonce = jsonObj.getString("nonce", true, false, false);
			ttl = jsonObj
					.getLong("ttl", true, false);
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdSerializer",
					"Exception in load :" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the ttl value as a string.
	 */
	public String getTtlAsString() {
		return ttl > 0 ? String.valueOf(ttl) : "";
	}
}
