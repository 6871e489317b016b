/*
 * Holds one analytics event as a set of string fields plus an EventData payload, and converts it
 * between JSON text and a JSONObject. parse fills the fields from reported or stored JSON. It
 * rejects an application id over 64 characters and folds unrecognized event types into
 * genappevent. prepareKeys must run after parse, because it reads eventType and, for every type
 * but genappevent, eventData. It records which top-level fields are non-empty and which payload
 * key list EventData receives. toJson then writes only those recorded fields, or every field when
 * prepareKeys has not run or found nothing.
 */
package com.zenrivio.csp.core.analytics;

import java.util.ArrayList;
import java.util.Arrays;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

 public class EventInfo {

    /**
     * Database row identifier attached by EventStore.getEvents; toJson never writes it, and
     * deleteEventList matches stored rows on it.
     */
    private String rowId;
    private String appId;
    private String eventType;
    private String userId;
    private String emailId;
    private String profileId;
    private String profileUid;
    private String groupId;
    private String eventSeverity;
    private String eventSource;
    private String category;
    private String processId;
    private String eventId;
    private String timestamp;
    private EventData eventData;
    /**
     * Null until prepareKeys runs; toJson treats null and empty alike and then writes every field.
     */
    private ArrayList<String> presentKeys;

    /**
     * The fourteen top-level keys toJson can write, the same names parse reads from the input
     * JSON.
     */
    public static final ArrayList<String> knownFields = new ArrayList<String>(Arrays
            .asList("applicationid", "eventtype", "timestamp", "userid", "emailid", "profileid",
                    "profileuid", "groupid", "eventseverity", "eventsource", "category",
                    "processid", "eventid", "event_data"));
    /**
     * Accepted event types after lowercasing; parse replaces anything else with genappevent, so
     * "Warning" is kept as "warning" while "crash" becomes "genappevent".
     */
    public static final ArrayList<String> eventTypes = new ArrayList<String>(
            Arrays.asList("log", "warning", "exception", "genappevent", "instrumentation", "instru"));

    public EventInfo() {
    }

    /**
     * Builds the event's JSON object, returning null instead of throwing when org.json rejects a
     * value.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            // With no recorded key list every field is put, so output does not depend on whether
            // prepareKeys was ever called.
            if (presentKeys == null || presentKeys.isEmpty()) {
                jObj.put("applicationid", this.appId);
                jObj.put("eventtype", this.eventType);
                jObj.put("timestamp", this.timestamp);
                jObj.put("userid", this.userId);
                jObj.put("emailid", this.emailId);
                jObj.put("profileid", this.profileId);
                jObj.put("profileuid", this.profileUid);
                jObj.put("groupid", this.groupId);
                jObj.put("eventseverity", this.eventSeverity);
                jObj.put("eventsource", this.eventSource);
                jObj.put("category", this.category);
                jObj.put("processid", this.processId);
                jObj.put("eventid", this.eventId);
                if (this.eventData != null) {
                    jObj.put("event_data", this.eventData.toJson());
                }
            } else {

                // Filtered branch: each field is emitted only if prepareKeys found it non-null and
                // non-empty.
                if (presentKeys.contains("applicationid")) {
                    jObj.put("applicationid", this.appId);
                }
                if (presentKeys.contains("eventtype")) {
                    jObj.put("eventtype", this.eventType);
                }
                if (presentKeys.contains("timestamp")) {
                    jObj.put("timestamp", this.timestamp);
                }
                if (presentKeys.contains("userid")) {
                    jObj.put("userid", this.userId);
                }
                if (presentKeys.contains("emailid")) {
                    jObj.put("emailid", this.emailId);
                }
                if (presentKeys.contains("profileid")) {
                    jObj.put("profileid", this.profileId);
                }

                if (presentKeys.contains("profileuid")) {
                    jObj.put("profileuid", this.profileUid);
                }

                if (presentKeys.contains("groupid")) {
                    jObj.put("groupid", this.groupId);
                }
                if (presentKeys.contains("eventseverity")) {
                    jObj.put("eventseverity", this.eventSeverity);
                }
                if (presentKeys.contains("eventsource")) {
                    jObj.put("eventsource", this.eventSource);
                }
                if (presentKeys.contains("category")) {
                    jObj.put("category", this.category);
                }
                if (presentKeys.contains("processid")) {
                    jObj.put("processid", this.processId);
                }
                if (presentKeys.contains("eventid")) {
                    jObj.put("eventid", this.eventId);
                }
                // event_data is not governed by presentKeys; it is written whenever a payload
                // object exists.
                if (this.eventData != null) {
                    jObj.put("event_data", this.eventData.toJson());
                }

            }
        } catch (JSONException e) {
            LogRouter.error("CspEventInfoSerializer", "Json toJson exception - " + e.getMessage());
            return null;
        }
        return jObj;
    }

    public void setEventData(EventData eventData) {

        this.eventData = eventData;
    }

    /**
     * Returns true only when the event is genappevent or carries a non-empty timestamp. Fields
     * read before a failure stay set on the object even when false is returned.
     */
    public boolean parse(String json) {
        boolean status = false;
        JsonReader jsonReader = new JsonReader();
        try {
            jsonReader.parse(json, false);
            this.appId = jsonReader.getString("applicationid", true, false, false);
            // An application id longer than 64 characters rejects the whole event before any other
            // field is read.
            if (this.appId.length() > 64) {
                LogRouter.error("CspEventInfoSerializer", "app id is invalid");
                return status;
            }

            // Lowercasing happens before the membership test, so type matching ignores case.
            this.eventType = jsonReader.getString("eventtype", true, false, false).toLowerCase();
            if (!eventTypes.contains(this.eventType)) {

                LogRouter.info("CspEventInfoSerializer", String.format(
                        "unknown eventType=%s, will be treated as genappevent", this.eventType));
                this.eventType = String.valueOf("genappevent");
            }
            this.emailId = jsonReader.optString("emailid");
            this.groupId = jsonReader.optString("groupid");
            this.profileId = jsonReader.optString("profileid");
            this.profileUid = jsonReader.optString("profileuid");
            this.timestamp = jsonReader.optString("timestamp");

            // Unknown types were already turned into genappevent above and so always pass. Any
            // other type needs a timestamp; without one the remaining fields and the payload are
            // never read and parsing fails.
            if (this.eventType.compareTo("genappevent") == 0
                    || (timestamp != null && !timestamp.isEmpty())) {

                this.userId = jsonReader.optString("userid");
                this.category = jsonReader.optString("category");
                this.eventId = jsonReader.optString("eventid");
                this.eventSeverity = jsonReader.optString("eventseverity");
                this.eventSource = jsonReader.optString("eventsource");
                this.processId = jsonReader.optString("processid");

                // event_data is read as a string and handed to EventData.load, which builds the
                // payload object.
                String eventJson = jsonReader.getString("event_data", false, false, false);
                this.eventData = new EventData();
                this.eventData.load(eventJson);
                // genappevent payloads have EventData's reserved keys removed, while every other
                // type has clearExtraFields applied instead.
                if (this.eventType
                        .compareToIgnoreCase("genappevent") == 0) {
                    this.eventData.removeReservedKeys();
                } else {
                    this.eventData.clearExtraFields();
                }
                status = true;
            } else {
                status = false;
            }
        } catch (Exception e) {
            LogRouter.error("CspEventInfoSerializer", "Exception in load :" + e.getMessage());
        }
        return status;
    }


    /**
     * Rebuilds presentKeys from the current field values and picks the payload key list by type.
     * instru and instrumentation get EventData.reservedKeys; exception, log and warning get
     * EventData.passthroughKeys; genappevent gets none. eventType must be non-null here, and
     * eventData must be set for every type except genappevent, or a NullPointerException is
     * thrown.
     */
    public void prepareKeys() {
        presentKeys = new ArrayList<>();
        ArrayList<String> includedFields = EventData.reservedKeys;
        ArrayList<String> passThroughKeys = EventData.passthroughKeys;

        if (this.eventType.compareTo("instru") == 0 ||
                this.eventType.compareTo("instrumentation") == 0) {
            this.eventData.setIncludedFields(includedFields);
        }
        if (this.eventType.compareTo("exception") == 0 ||
                this.eventType.compareTo("log") == 0 ||
                this.eventType.compareTo("warning") == 0) {
            this.eventData.setIncludedFields(passThroughKeys);
        }

        // A field counts as present only when non-null and non-empty, so an empty string from
        // optString is left out of later toJson output.
        if (timestamp != null && !timestamp.isEmpty()) {
            presentKeys.add("timestamp");
        }
        if (appId != null && !appId.isEmpty()) {
            presentKeys.add("applicationid");
        }
        if (eventType != null && !eventType.isEmpty()) {
            presentKeys.add("eventtype");
        }
        if (userId != null && !userId.isEmpty()) {
            presentKeys.add("userid");
        }
        if (emailId != null && !emailId.isEmpty()) {
            presentKeys.add("emailid");
        }
        if (profileId != null && !profileId.isEmpty()) {
            presentKeys.add("profileid");
        }

        if (profileUid != null && !profileUid.isEmpty()) {
            presentKeys.add("profileuid");
        }

        if (groupId != null && !groupId.isEmpty()) {
            presentKeys.add("groupid");
        }
        if (eventSeverity != null && !eventSeverity.isEmpty()) {
            presentKeys.add("eventseverity");
        }
        if (eventSource != null && !eventSource.isEmpty()) {
            presentKeys.add("eventsource");
        }
        if (category != null && !category.isEmpty()) {
            presentKeys.add("category");
        }
        if (processId != null && !processId.isEmpty()) {
            presentKeys.add("processid");
        }
    }

    /**
     * Set from the table's rowid when the event is loaded back by EventStore.getEvents.
     */
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getRowId() {
        return this.rowId;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setTimestamp(String ts) {
        this.timestamp = ts;
    }
}
