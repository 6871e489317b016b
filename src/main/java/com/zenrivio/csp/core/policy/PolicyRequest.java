/*
 * Collects the device and policy fields sent to the policy server and serializes them into the
 * JSON request body, one key per field.
 */
package com.zenrivio.csp.core.policy;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyRequest {
    private String deviceType;
    private String appId;
    private String deviceOs;
    private String location;
    private String affid;
    private String policyVersion;
    private String policyId;


    /**
     * org.json's put drops a key whose value is null, so unset fields are left out. PolicyClient
     * passes empty strings, which are sent as "". Returns null on JSONException.
     */
    public String toJson(){
        String reqJson = null;

        try{
            JSONObject reqJsonObj = new JSONObject();

            reqJsonObj.put("device_type", deviceType);
            reqJsonObj.put("app_id", appId);
            reqJsonObj.put("device_os", deviceOs);
            reqJsonObj.put("location", location);
            // Spelled without an underscore, unlike the other keys.
            reqJsonObj.put("affid", affid);
            reqJsonObj.put("policy_version", policyVersion);
            reqJsonObj.put("policy_id", policyId);

            reqJson = reqJsonObj.toString();
        }
        catch(JSONException ex){

        }

        return reqJson;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAffid(String affid) {
        this.affid = affid;
    }

    public void setPolicyVersion(String policyVersion) {
        this.policyVersion = policyVersion;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

}
