package com.zenrivio.csp.core.messaging;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is required to serialize the messages sent to server specific to this device.
 */
public class MessageSerializer {
	
	private final String tag = "CspMessageSerializer";	/**< String to use as tag to log messages*/
	private String commandString;	/**< String for command string */
	private String commandSource;	/**< String for command source */
	private String commandValidity;	/**< String for command validity */
	private String commandSourceType;	/**< String for command source type */
	private String clientId;	/**< string for client ID */
	private String applicationId;	/**< string for application ID */
	private String commandType;	/**< string for command type */
	private String groupId;	/**< string for group ID */
	private String ackRequired;	/**< string for ack required */
	
	/**
	 * Constructor
	 */
	public MessageSerializer() {
		
	}
	
	/**
	 * gets the command string
	 * @return string 	- contains command string
	 */
	public String getCommandString() {
		return commandString;
	}

	/**
	 * sets the group ID
	 * @param gId	- groupID
	 */
	public void setGroupId(String gId) {
		groupId = gId;
	}
	
	/**
	 * gets the client ID
	 * @return string	- contains client details
	 */
	public String getClientId() {
		// CommandMessageSender uses this as the target id in the send URL.
		return clientId;
	}

	/**
	 * sets the application ID
	 * @param appId		- application ID
	 */
	public void setApplicationId(String appId) {
		applicationId = appId;
	}

	/**
	 * serialize the data to Json String
	 * @return	string containing json form of the json object
	 */
	public JSONObject toJson() {
		// application_id and group_id are never read by fromJson. They hold values only when set
		// through the setters.
		JSONObject jObj = null;
		try {
			jObj = new JSONObject();
			jObj.put("command_string", commandString);
			jObj.put("command_source", commandSource);
			jObj.put("command_source_type", commandSourceType);
			jObj.put("command_type", commandType);
			jObj.put("application_id", applicationId);
			jObj.put("ack_required", ackRequired);
			jObj.put("client_id", clientId);
			jObj.put("group_id", groupId);
			jObj.put("command_validity", commandValidity);
		}catch(JSONException e) {
			jObj = null;
		}
		return jObj;
	}
	
	/**
	 * Deserialize the json into objects
	 * @param jsonVal	- String for deserialization
	 * @return boolean	- True if success, False otherwise
	 */
	public boolean fromJson(String jsonVal) {
		// result starts true, and only an exception turns it false.
		boolean result = true;
		JsonReader jReader = new JsonReader();
		try {
			jReader.parse(jsonVal, false);
			clientId = jReader.getValue("client_id", true, false, false);
			commandString = jReader.getValue("command_string", true, false, false);
			commandType = jReader.getValue("command_type", true, true, true);
			// The last four fields are read with the first flag false. If they come back null,
			// toJson leaves their keys out, since org.json drops null values.
			commandSource = jReader.getValue("command_source", false, false, false);
			commandSourceType = jReader.getValue("command_source_type", false, false, false);
			ackRequired = jReader.getValue("ack_required", false, false, false);
			commandValidity = jReader.getValue("command_validity", false, false, false);
		}catch(Exception e) {
			LogRouter.error(tag, "Exception in load :" + e.getMessage());
			result = false;
		}
		return result;
	}
}
