/*
 * Holds one event's data payload as a fixed set of named string fields plus a map of extra keys,
 * and moves it between JSON text and a JSONObject. load fills every field and the extras from a
 * JSON string. removeReservedKeys or clearExtraFields may then trim the extras, and
 * setIncludedFields may limit which named fields are written. toJson builds the output. The named
 * fields and reservedKeys share the same lower-case wire keys, which is how extras are matched
 * against fields.
 */
package com.zenrivio.csp.core.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

public class EventData {

	/**
	 * Every field, including times and counts, is kept and written as a string. A field left null
	 * is omitted from toJson output, because org.json drops a key whose value is null.
	 */
	private String		 component;
	private String		 methodName;
	private String		 minTime;
	private String		 maxTime;
	private String		 avgTime;
	private String		 percent50Time;
	private String		 percent80Time;
	private String		 percent95Time;
	private String		 callCount;
	private String		 refreshTimerInterval;
	private String		 priority;
	private String		 message;
	private String		 severity;
	private String		 additionalInfo;
	private String		 appDomainName;
	private String		 applicationName;
	private String		 callDuration;
	private String		 callingApplication;
	private String		 createdBy;
	private String		 dataCenter;
	private String		 errorId;
	private String		 logReferenceId;
	private String		 logType;
	private String		 machineName;
	private String		 requestContext;
	private String		 responseContext;
	private String		 stackTrace;
	private String		 stateData;
	private String		 url;
	private String		 vendorId;

	/**
	 * Keys outside the named fields, taken from JsonReader.getValueMap in load. toJson writes them
	 * after the named fields, so an extra whose key equals a named field's key replaces that
	 * value.
	 */
	private HashMap<String, String> extraFields;
	/**
	 * Lower-case wire keys of all thirty named fields. removeReservedKeys deletes these from the
	 * extras, and EventDetail lower-cases event_data keys found here; matching works only on
	 * lower-case keys.
	 */
	public static final ArrayList<String> reservedKeys = new ArrayList<String>(Arrays.asList("component", "methodname", "mintime", "maxtime", "avgtime", "percent50time", "percent80time", "percent95time", "callcount", "priority",
				"refreshtimerinterval", "message", "severity", "additionalinfo", "appdomainname", "applicationname", "callduration", "callingapplication", "createdby", "datacenter", "errorid", "logreferenceid", "logtype",
				"machinename", "requestcontext", "responsecontext", "stacktrace", "statedata", "url", "vendorid"));
	/**
	 * A separate key list that includes epochtime and timestamp, which have no named field here.
	 * It leaves out the timing, count, interval, priority, logtype and request/response context
	 * keys.
	 */
	public static final ArrayList<String> passthroughKeys = new ArrayList<String>(Arrays.asList("component", "methodname", "message", "severity", "additionalinfo", "appdomainname", "applicationname", "callingapplication",
				"createdby", "datacenter", "errorid", "logreferenceid", "machinename", "stacktrace", "statedata", "url", "vendorid", "epochtime", "timestamp"));

	/**
	 * Null means every named field is written; otherwise only named fields whose lower-case key is
	 * in this list are written, and an empty list writes none. The extras are written either way.
	 */
	private ArrayList<String> includedFields;

	/**
	 * Builds a new JSONObject on each call. On a JSONException it logs and returns null rather
	 * than a partial object.
	 */
	public JSONObject toJson() {
	    JSONObject jsonObject = null;
	    try {
	    	jsonObject = new JSONObject();
	    	
	    	if(null == includedFields) {
	    		jsonObject.put("component", component);
				jsonObject.put("methodname", methodName);
				jsonObject.put("mintime", minTime);
				jsonObject.put("maxtime", maxTime);
				jsonObject.put("avgtime", avgTime);
				jsonObject.put("percent50time", percent50Time);
				jsonObject.put("percent80time", percent80Time);
				jsonObject.put("percent95time", percent95Time);
				jsonObject.put("callcount", callCount);
				jsonObject.put("refreshtimerinterval", refreshTimerInterval);
				jsonObject.put("message", message);
				jsonObject.put("machinename", machineName);
				jsonObject.put("severity", severity);
				jsonObject.put("additionalinfo", additionalInfo);
				jsonObject.put("appdomainname", appDomainName);
				jsonObject.put("applicationname", applicationName);
		        jsonObject.put("callduration", callDuration);
		        jsonObject.put("callingapplication", callingApplication);
				jsonObject.put("createdby", createdBy);
		        jsonObject.put("datacenter", dataCenter);
		        jsonObject.put("errorid", errorId);
		        jsonObject.put("logreferenceid", logReferenceId);
		        jsonObject.put("logtype", logType);
		        jsonObject.put("priority", priority);
				jsonObject.put("requestcontext", requestContext);
		    	jsonObject.put("responsecontext", responseContext);
		    	jsonObject.put("stacktrace" , stackTrace);
		    	jsonObject.put("statedata" , stateData);
		        jsonObject.put("url" , url);
		        jsonObject.put("vendorid" , vendorId);
	    	}
	    	else {
	    		if(includedFields.contains("component")) 
		    		jsonObject.put("component", component);
		    	if(includedFields.contains("methodname")) 
		    		jsonObject.put("methodname", methodName);
		    	if(includedFields.contains("mintime")) 
		    		jsonObject.put("mintime", minTime);
		    	if(includedFields.contains("maxtime")) 
		    		jsonObject.put("maxtime", maxTime);
		    	if(includedFields.contains("avgtime")) 
		    		jsonObject.put("avgtime", avgTime);
		    	if(includedFields.contains("percent50time")) 
		    		jsonObject.put("percent50time", percent50Time);
		    	if(includedFields.contains("percent80time")) 
		    		jsonObject.put("percent80time", percent80Time);
		    	if(includedFields.contains("percent95time")) 
		    		jsonObject.put("percent95time", percent95Time);
		    	if(includedFields.contains("callcount")) 
		    		jsonObject.put("callcount", callCount);
		    	if(includedFields.contains("refreshtimerinterval")) 
		    		jsonObject.put("refreshtimerinterval", refreshTimerInterval);
		    	if(includedFields.contains("message")) 
		    		jsonObject.put("message", message);
		    	if(includedFields.contains("machinename")) 
		    		jsonObject.put("machinename", machineName);
		    	if(includedFields.contains("severity")) 
		    		jsonObject.put("severity", severity);
		    	if(includedFields.contains("additionalinfo")) 
		    		jsonObject.put("additionalinfo", additionalInfo);
		    	if(includedFields.contains("appdomainname")) 
		    		jsonObject.put("appdomainname", appDomainName);
		    	if(includedFields.contains("applicationname"))
		    		jsonObject.put("applicationname", applicationName);
		    	if(includedFields.contains("callduration")) 
			        jsonObject.put("callduration", callDuration);
		    	if(includedFields.contains("callingapplication")) 
			        jsonObject.put("callingapplication", callingApplication);
		    	if(includedFields.contains("createdby")) 
		    		jsonObject.put("createdby", createdBy);
		    	if(includedFields.contains("datacenter")) 
			        jsonObject.put("datacenter", dataCenter);
		    	if(includedFields.contains("errorid")) 
			        jsonObject.put("errorid", errorId);
		    	if(includedFields.contains("logreferenceid")) 
			        jsonObject.put("logreferenceid", logReferenceId);
		    	if(includedFields.contains("logtype")) 
			        jsonObject.put("logtype", logType);
		    	if(includedFields.contains("priority")) 
			        jsonObject.put("priority", priority);
		    	if(includedFields.contains("requestcontext")) 
		    		jsonObject.put("requestcontext", requestContext);
		    	if(includedFields.contains("responsecontext")) 
		    		jsonObject.put("responsecontext", responseContext);
		    	if(includedFields.contains("stacktrace")) 
		    		jsonObject.put("stacktrace" , stackTrace);
		    	if(includedFields.contains("statedata")) 
		    		jsonObject.put("statedata" , stateData);
		    	if(includedFields.contains("url")) 
			        jsonObject.put("url" , url);
		    	if(includedFields.contains("vendorid")) 
			        jsonObject.put("vendorid" , vendorId);
	    	}
	    	
	    	// The extras are copied unfiltered, so any reserved key still in the map overrides the
	    	// named field written above; removeReservedKeys clears such keys beforehand.
	    	if(null!=extraFields && !extraFields.isEmpty()) {
				for (Iterator<String> it = extraFields.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					String val = extraFields.get(key);
					jsonObject.put(key, val);
				}
	    	}
	    } catch (JSONException e) {
	    	LogRouter.error("CspEventDataSerializer", "Json toJson exception - " + e.getMessage());
	    	jsonObject =  null;
	    }
	    return jsonObject;
	}

	/**
	 * Stores the list itself, so later changes to that list change what toJson writes.
	 */
	public void setIncludedFields(ArrayList<String> includedFields) {
		this.includedFields = includedFields;
	}


	/**
	 * Replaces every named field and the extras map from the JSON text. Any exception is logged
	 * and gives false, but fields assigned before it keep their new values, so a failed load can
	 * leave a mix of old and new data.
	 */
	public boolean load(String str) {
		JsonReader jsonReader = new JsonReader();
		boolean status = false;
		try
		{
			jsonReader.parse(str, false);

			this.component 		 		= jsonReader.getString("component");
			this.methodName 		 	= jsonReader.getString("methodname");
			this.minTime 			 	= jsonReader.getString("mintime");
			this.maxTime 			 	= jsonReader.getString("maxtime");
			this.avgTime 			 	= jsonReader.getString("avgtime");
			this.percent50Time 		 	= jsonReader.getString("percent50time");
			this.percent80Time 		 	= jsonReader.getString("percent80time");
			this.percent95Time 		 	= jsonReader.getString("percent95time");
			this.callCount 		 	 	= jsonReader.getString("callcount");
			this.refreshTimerInterval 	= jsonReader.getString("refreshtimerinterval");
			this.message 				= jsonReader.getString("message");
			this.machineName 			= jsonReader.getString("machinename");
			this.severity 				= jsonReader.getString("severity");
			this.additionalInfo 		= jsonReader.getString("additionalinfo");
			this.appDomainName 			= jsonReader.getString("appdomainname");
			this.applicationName 		= jsonReader.getString("applicationname");
			this.callDuration 			= jsonReader.getString("callduration");
			this.callingApplication 	= jsonReader.getString("callingapplication");
			this.createdBy 				= jsonReader.getString("createdby");
			this.dataCenter 			= jsonReader.getString("datacenter");
			this.errorId 				= jsonReader.getString("errorid");
			this.logReferenceId 		= jsonReader.getString("logreferenceid");
			this.logType 				= jsonReader.getString("logtype");
			this.priority 				= jsonReader.getString("priority");
			this.requestContext 		= jsonReader.getString("requestcontext");
			this.responseContext 		= jsonReader.getString("responsecontext");
			this.stackTrace 	 		= jsonReader.getString("stacktrace");
			this.stateData 		 		= jsonReader.getString("statedata");
			this.url 					= jsonReader.getString("url");
			this.vendorId 				= jsonReader.getString("vendorid");
	        // The map is taken from the reader as is; reserved keys in it are removed only by
	        // removeReservedKeys.
	        this.extraFields 			= jsonReader.getValueMap();
	        
	        status = true;
		}
		catch (Exception ex)
		{
			LogRouter.error("CspEventDataSerializer", "Exception in load :" +ex.getMessage());
		}
		return status;
	}	

	/**
	 * Removes each reservedKeys entry from the extras by exact, case-sensitive key, so mixed-case
	 * copies stay. Does nothing on a null or empty map.
	 */
	public void removeReservedKeys() {
		if (null != this.extraFields && !this.extraFields.isEmpty()) {
			for(String key : reservedKeys) {
				this.extraFields.remove(key);
			}			
		}
	}

	public void setComponent(String param) {
		this.component = param;
	}

	/**
	 * Empties the existing map in place instead of replacing it; a null map stays null.
	 */
	public void clearExtraFields() {
		if (null != this.extraFields && !this.extraFields.isEmpty()) {
			this.extraFields.clear();
		}
	}
	
	public void setMethodName(String param) {
		this.methodName = param;
	}
	
	public void setMinTime(String param) {
		this.minTime = param;
	}
	
	public void setMaxTime(String param){
		this.maxTime = param;
	}
	
	public void setAvgTime(String param) {
		this.avgTime = param;
	}
	
	public void setPercent50Time(String param) {
		this.percent50Time = param;
	}
	
	public void setPercent80Time(String param) {
		this.percent80Time = param;
	}
	
	public void setPercent95Time(String param) {
		this.percent95Time = param;
	}
	
	public void setCallCount(String param) {
		this.callCount = param;
	}
	
	public void setRefreshTimerInterval(String param) {
		this.refreshTimerInterval = param;
	}
	
	public void setMessage(String param) {
		this.message = param;
	}
	
	public void setMachineName(String param) {
		this.machineName = param;
	}
	
	public void setSeverity(String param) {
		this.severity = param;
	}


	public void setAdditionalInfo(String param) {
		this.additionalInfo = param;
	}
}
