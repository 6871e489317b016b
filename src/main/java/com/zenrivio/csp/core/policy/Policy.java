/*
 * Holds a policy's id, version and general settings, parsed from JSON by load and written back by
 * toJson so the store can persist it and reload it later. Event-type queries compare a type name
 * without regard to case and map it onto the matching flag or interval in PolicyConfig. Any
 * unrecognised name falls through to the generic-app settings.
 */
package com.zenrivio.csp.core.policy;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class Policy {

    private String policyId;
    private String policyVersion;
    private PolicyConfig generalSettings;


    /**
     * Nests the settings as a JSON object under policy_general_settings. Returns null if
     * JSONException is thrown, and needs generalSettings to be set, as after load, or the call
     * throws.
     */
    public String toJson(){

        String policyJson = null;

        try{
            JSONObject policyObj = new JSONObject();

            policyObj.put("policy_id", policyId);
            policyObj.put("policy_version", policyVersion);
            policyObj.put("policy_general_settings", generalSettings.toJson());

            policyJson = policyObj.toString();
        }
        catch (JSONException e) {

        }

        return policyJson;
    }

    /**
     * Returns false and logs on any exception. Fields read before the failure keep their new
     * values, so a false result can leave this object partly overwritten.
     */
    public boolean load(String policyObjStr){
        JsonReader jsonReader = new JsonReader();
        try {

            jsonReader.load(policyObjStr, false);
            policyId = jsonReader.getString("policy_id", true, false, false);
            policyVersion = jsonReader.getString("policy_version", true, false, false);
            String generalSettings = jsonReader.getString("policy_general_settings", false, false, false);
            this.generalSettings = new PolicyConfig();
            this.generalSettings.load(generalSettings);

        } catch (Exception ex) {
            LogRouter.error("CspPolicySerializer","Exception in load :" +  ex.getMessage());
            return false;
        }
        return true;
    }

    public PolicyConfig getGeneralSettings() {
        return generalSettings;
    }

    public boolean isEventTypeEnabled(String eventType) {
        boolean enabled = false;

        // eventDataCollection is a master switch: when it is off, every type reports disabled, so
        // "log" is false even if log_event_enabled is 1.
        if (generalSettings.isEventDataCollection()) {
            if (eventType.equalsIgnoreCase("exception")) {
                enabled = generalSettings.isExceptionEventEnabled();
            }
            else if (eventType.equalsIgnoreCase("warning")) {
                enabled = generalSettings.isWarningEventEnabled();
            }
            else if (eventType.equalsIgnoreCase("log")) {
                enabled = generalSettings.isLogEventEnabled();
            }
            else if ((eventType.equalsIgnoreCase("instru")) || (eventType.equalsIgnoreCase("instrumentation"))) {
                enabled = generalSettings.isInstruEventEnabled();
            }
            else {
                // for generic app
                enabled = generalSettings.isGenAppEventEnabled();
            }
        }

        return enabled;
    }

    /**
     * Unlike isEventTypeEnabled, this ignores the master switch; "WARNING" reads the warning
     * interval and "crash" the generic-app one.
     */
    public int getEventUploadInterval(String eventType) {
        int uploadInterval = 1;

        if (eventType.equalsIgnoreCase("exception")) {
            uploadInterval = generalSettings.getExceptionEventUploadInterval();
        }
        else if (eventType.equalsIgnoreCase("warning")) {
            uploadInterval = generalSettings.getWarningEventUploadInterval();
        }
        else if (eventType.equalsIgnoreCase("log")) {
            uploadInterval = generalSettings.getLogEventUploadInterval();
        }
        else if ((eventType.equalsIgnoreCase("instru")) || (eventType.equalsIgnoreCase("instrumentation"))) {
            uploadInterval = generalSettings.getInstruEventUploadInterval();
        }
        else {
            // for generic app
            uploadInterval = generalSettings.getGenAppEventUploadInterval();
        }

        return uploadInterval;
    }
}
