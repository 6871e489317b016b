/*
 * Wraps an EventInfo and prepares incoming event JSON before it is parsed into it. isValidEvent
 * first rebuilds the payload with normalizeEvent, which lower-cases known keys of the event and of
 * its event_data. It then hands the result to EventInfo.parse, while stripReservedKeys delegates
 * to EventInfo.prepareKeys.
 */
package com.zenrivio.csp.core.analytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.common.log.LogRouter;

public class EventDetail {
	
	private EventInfo eventData;
	
	public EventDetail() {
		eventData = new EventInfo();
	}
	
	public EventDetail(EventInfo info) {
		this.eventData = info;
	}
	
	/**
	 * Returns null when the payload has no "event" string or the rebuilt object can't be
	 * serialized. Other parse failures are swallowed: if the event text isn't valid JSON, jsonObj
	 * stays null, reading event_data then fails, and the result is just {"event_data":{}}.
	 */
	private String normalizeEvent(String payload) {
		String eventJson = null;
		try {
			JSONObject jsonInput = new JSONObject(payload);
			eventJson = jsonInput.getString("event");
		} catch (Exception e) {}		

		// lower-case the known keys of the event and of its event_data
		if(null != eventJson) {	
			JSONObject jsonEvent = new JSONObject();
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(eventJson);
				Iterator<String> it = jsonObj.keys();
			
				while (it.hasNext()) {
					String key = it.next();
					String keyLower = key.toLowerCase();
					
					// Only keys known to EventInfo are lower-cased; others keep their case. If two
					// keys differ only in case, the one iterated last wins.
					if(EventInfo.knownFields.contains(keyLower)){
						jsonEvent.put(keyLower, jsonObj.get(key));
					}
					else {
						jsonEvent.put(key, jsonObj.get(key));
					}
				}			
			} catch (Exception e) {}		
		
			String eventData = "";
			try {
				eventData = jsonObj.getString("event_data");
			} catch (Exception e) {}
			
			if(null == eventData) {
				eventData = "";
			}
		
			JSONObject jsonEventData = new JSONObject();
			try {
				JSONObject jsonObjED = new JSONObject(eventData);
				Iterator<String> it = jsonObjED.keys();
			
				while (it.hasNext()) {
					String key = it.next();
					String keyLower = key.toLowerCase();
					
					if(EventData.reservedKeys.contains(keyLower)){
						jsonEventData.put(keyLower, jsonObjED.get(key));
					}
					else {
						jsonEventData.put(key, jsonObjED.get(key));
					}
				}			
			} catch (Exception e) {}

			try {
				// Replaces any event_data copied above with the rebuilt object, so event_data is
				// always a JSON object in the result.
				jsonEvent.put("event_data", jsonEventData);
				payload = jsonEvent.toString();
			} catch (JSONException e) {
				payload = null;
			}
		} 
		else {
			payload = null;
		}
		
		return payload;
	}
	
	public EventInfo getEventData() {
		return eventData;
	}
	
	/**
	 * Runs parse on the wrapped EventInfo, so this call also fills it; returns false and logs an
	 * error when parse rejects the normalized payload.
	 */
	public boolean isValidEvent(String payload) {
		boolean result = true;
		payload = normalizeEvent(payload);
		if(!this.eventData.parse(payload)) {
			LogRouter.error("CspEventDetailSerializer", "The json passed to reporting event is invalid");
			result = false;
		}
		return result;
	}
	
	public void stripReservedKeys() {
		this.eventData.prepareKeys();
	}
}
