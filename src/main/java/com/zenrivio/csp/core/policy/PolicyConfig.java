/*
 * Holds a policy's general settings as integers: upload intervals, on/off flags and cache TTLs.
 * load parses them from a JSON string and toJson writes them back, each value as a decimal string.
 * The store saves toJson output and later reloads it through load, so the key names in both
 * methods must stay identical. Flag getters treat only the value 1 as on, while the TTLs fall back
 * to 30 when unreadable.
 */
package com.zenrivio.csp.core.policy;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyConfig {
    //  LoggingUploadIntervalPeriod
    private int logEventUploadInterval;
    private int exceptionEventUploadInterval;
    private int warningEventUploadInterval;
    private int instruEventUploadInterval;
    private int genAppEventUploadInterval;

    /**
     * Read and written like the event intervals, but outside the event-type mapping in Policy.
     */
    private int enrollmentDataUploadInterval;
    private int deviceDiscoveryUploadInterval;
    private int policyExpiry;

    // LoggingPolicySettings
    private int eventDataCollection;

    private int logEventEnabled;
    private int exceptionEventEnabled;
    private int warningEventEnabled;
    private int instruEventEnabled;
    private int genAppEventEnabled;

    private int analyticsServerFlag;

    private int reportEventFlume;

    /**
     * Cache TTLs. load defaults each one to 30 when its key cannot be read, instead of failing the
     * whole load.
     */
    private int cdcTtlDeepSecurity;
    private int cdcTtlDeviceList;
    private int cdcTtlUnprotectedDeviceList;
    private int cdcTtlUpdateDevice;
    private int cdcTtlDiscoverDevice;

    /**
     * Every int is written as a string, so a policy expiry of 30 becomes "30".
     */
    public JSONObject toJson(){
        JSONObject settingsJsonObj = null;

        try{
            settingsJsonObj = new JSONObject();

            settingsJsonObj.put("policy_expiry", String.valueOf(policyExpiry));
            settingsJsonObj.put("log_event_upload_interval", String.valueOf(logEventUploadInterval));
            settingsJsonObj.put("exception_event_upload_interval", String.valueOf(exceptionEventUploadInterval));
            settingsJsonObj.put("warning_event_upload_interval", String.valueOf(warningEventUploadInterval));
            settingsJsonObj.put("instru_event_upload_interval", String.valueOf(instruEventUploadInterval));
            // The genappevent keys are spelled the same way in load; renaming one side breaks the
            // reloading of stored policies.
            settingsJsonObj.put("genappevent_event_upload_interval", String.valueOf(genAppEventUploadInterval));
            settingsJsonObj.put("enrollment_data_upload_interval", String.valueOf(enrollmentDataUploadInterval));

            // Flags keep their raw integer, so a server value of 2 survives a round trip yet still
            // reads as off.
            settingsJsonObj.put("event_data_collection", String.valueOf(eventDataCollection));
            settingsJsonObj.put("log_event_enabled", String.valueOf(logEventEnabled));
            settingsJsonObj.put("exception_event_enabled", String.valueOf(exceptionEventEnabled));
            settingsJsonObj.put("warning_event_enabled", String.valueOf(warningEventEnabled));
            settingsJsonObj.put("instru_event_enabled", String.valueOf(instruEventEnabled));
            settingsJsonObj.put("genappevent_event_enabled", String.valueOf(genAppEventEnabled));

            settingsJsonObj.put("analytics_server_flag", String.valueOf(analyticsServerFlag));
            settingsJsonObj.put("reportevent_flume", String.valueOf(reportEventFlume));
            settingsJsonObj.put("devicediscovery_upload_interval", String.valueOf(deviceDiscoveryUploadInterval));


            // TTLs are written even when they came from the 30 default, so a reloaded policy
            // carries 30 explicitly.
            settingsJsonObj.put("cdc_ttl_deep_security", String.valueOf(cdcTtlDeepSecurity));
            settingsJsonObj.put("cdc_ttl_device_list", String.valueOf(cdcTtlDeviceList));
            settingsJsonObj.put("cdc_ttl_unprotected_device_list", String.valueOf(cdcTtlUnprotectedDeviceList));
            settingsJsonObj.put("cdc_ttl_update_device", String.valueOf(cdcTtlUpdateDevice));
            settingsJsonObj.put("cdc_ttl_discover_device", String.valueOf(cdcTtlDiscoverDevice));


        }
        catch (JSONException ex){
            // Discards the partly built object so callers never see only some of the keys.
            settingsJsonObj = null;
        }

        return settingsJsonObj;
    }


    /**
     * A failure on any of the first sixteen keys logs and returns false, keeping the values
     * already assigned. The cdc keys cannot fail the load.
     */
    public boolean load(String generalSettings) {


        JsonReader jsonReader = new JsonReader();

        try {
            jsonReader.load(generalSettings, false);
            policyExpiry = jsonReader.getInt("policy_expiry", false, false);
            logEventUploadInterval = jsonReader.getInt("log_event_upload_interval", false, false);
            exceptionEventUploadInterval = jsonReader.getInt("exception_event_upload_interval", false, false);
            warningEventUploadInterval = jsonReader.getInt("warning_event_upload_interval", false, false);
            instruEventUploadInterval = jsonReader.getInt("instru_event_upload_interval", false, false);
            genAppEventUploadInterval = jsonReader.getInt("genappevent_event_upload_interval", false, false);
            enrollmentDataUploadInterval = jsonReader.getInt("enrollment_data_upload_interval", false, false);
            deviceDiscoveryUploadInterval = jsonReader.getInt("devicediscovery_upload_interval", false, false);
            // Gates all per-type enabled flags in Policy.isEventTypeEnabled.
            eventDataCollection = jsonReader.getInt("event_data_collection", false, false);
            logEventEnabled = jsonReader.getInt("log_event_enabled", false, false);
            exceptionEventEnabled = jsonReader.getInt("exception_event_enabled", false, false);
            instruEventEnabled = jsonReader.getInt("instru_event_enabled", false, false);
            genAppEventEnabled = jsonReader.getInt("genappevent_event_enabled", false, false);
            warningEventEnabled = jsonReader.getInt("warning_event_enabled", false, false);
            analyticsServerFlag = jsonReader.getInt("analytics_server_flag", false, false);
            // The last key whose failure aborts the whole load.
            reportEventFlume = jsonReader.getInt("reportevent_flume", false, false);

            //If reading a 'cdc' param fails, default it to 30
            try {
                // Each cdc key has its own try, so one bad value does not reset the others: a
                // missing cdc_ttl_device_list becomes 30 while a present cdc_ttl_deep_security
                // keeps its value.
                cdcTtlDeepSecurity = jsonReader.getInt("cdc_ttl_deep_security", true, false);
            }catch(Exception ex){
                cdcTtlDeepSecurity = 30;
            }

            try {
                cdcTtlDeviceList = jsonReader.getInt("cdc_ttl_device_list", true, false);
            }catch(Exception ex){
                cdcTtlDeviceList = 30;
            }

            try {
                cdcTtlUnprotectedDeviceList = jsonReader.getInt("cdc_ttl_unprotected_device_list", true, false);
            }catch(Exception ex){
                cdcTtlUnprotectedDeviceList = 30;
            }

            try {
                cdcTtlUpdateDevice = jsonReader.getInt("cdc_ttl_update_device", true, false);
            }catch(Exception ex){
                cdcTtlUpdateDevice = 30;
            }

            try {
                cdcTtlDiscoverDevice = jsonReader.getInt("cdc_ttl_discover_device", false, false);
            }catch(Exception ex){
                cdcTtlDiscoverDevice = 30;
            }
        }
        catch(Exception ex){
            LogRouter.error("CspPolicyConfigSerializer","Exception in load :" +  ex.getMessage());
            return false;
        }

        return true;

    }

    /**
     * Before load, or after a load that failed early, unread intervals stay at the Java default of
     * 0.
     */
    public int getLogEventUploadInterval() {
        return logEventUploadInterval;
    }

    public int getExceptionEventUploadInterval() {
        return exceptionEventUploadInterval;
    }

    public int getWarningEventUploadInterval() {
        return warningEventUploadInterval;
    }

    public int getInstruEventUploadInterval() {
        return instruEventUploadInterval;
    }

    public int getGenAppEventUploadInterval() {
        return genAppEventUploadInterval;
    }

    public int getEnrollmentDataUploadInterval() {
        return enrollmentDataUploadInterval;
    }

    /**
     * Only exactly 1 counts as on; 0, 2 or a negative value all read as off.
     */
    public boolean isEventDataCollection() {
        return eventDataCollection == 1;
    }

    public boolean isLogEventEnabled() {
        return logEventEnabled == 1;
    }

    public boolean isExceptionEventEnabled() {
        return exceptionEventEnabled == 1;
    }

    public boolean isInstruEventEnabled() {
        return instruEventEnabled == 1;
    }

    public boolean isGenAppEventEnabled() {
        return genAppEventEnabled == 1;
    }

    public boolean isWarningEventEnabled() {
        return warningEventEnabled == 1;
    }

    /**
     * Returned raw, unlike the flags, so callers decide how to read values other than 0 and 1.
     */
    public int getReportEventFlume() {
        return reportEventFlume;
    }

    /**
     * 30 when the key was missing or unreadable at load.
     */
    public int getCdcTtlDeviceList() {
        return cdcTtlDeviceList;
    }

    public int getCdcTtlDiscoverDevice() {
        return cdcTtlDiscoverDevice;
    }
}
