/*
 * Wraps an upload header and a list of events into one JSON object. The header goes under
 * "header", and each event's toJson output goes into the "event_list" array. Either part is left
 * out when it was never set.
 */
package com.zenrivio.csp.core.analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReport {

    private DAUploadHeader header = null;
    private ArrayList<EventInfo> eventList = null;


    public EventReport() {

    }

    /**
     * Returns null if org.json throws while building the object.
     */
    public JSONObject toJson() {
        JSONObject jObj;
        try {
            jObj = new JSONObject();
            if (this.header != null) {
                jObj.put("header", header.toJson());
            }
            if (this.eventList != null) {
                JSONArray array = new JSONArray();
                for (EventInfo info : this.eventList) {
                    array.put(info.toJson());
                }
                jObj.put("event_list", array);
            }


        } catch (JSONException e) {
            return null;
        }
        return jObj;
    }

    public void setHeader(DAUploadHeader header) {
        this.header = header;
    }

    public void setEventList(ArrayList<EventInfo> eventList) {
        this.eventList = eventList;
    }

    public ArrayList<EventInfo> getEventList() {
        return this.eventList;
    }
}
