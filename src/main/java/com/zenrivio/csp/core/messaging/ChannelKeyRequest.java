package com.zenrivio.csp.core.messaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class required to serialize the request object for channel key fetching request
 *
 */
public class ChannelKeyRequest {

	private final String tag = "CspChannelKeyRequest";	/**< String to use as tag to log messages */
	/**
	 * The empty defaults keep application_id, client_id and nonce in the output. org.json removes
	 * a key whose value is null, so a setter given null drops that key.
	 */
	private String applicationId ="";	/**< string for application id */
	private String clientId ="";	/**< string contains client id*/
	private String nonce ="";	/**< contains nonce value */
	private ArrayList<String> channelNames = new ArrayList<String>();	/**< contains array of channel names */
	
	/**
	 * Constructor
	 */
	public ChannelKeyRequest() {

	}
	
	/**
	 * gets the channel names
	 * @return	ArrayList	- list of channel names
	 */
	public ArrayList<String> getChannelNames() {
		// Returns the live list. Callers add channel names by mutating it, as
		// ChannelKeyFetcher.prepareRequest does with "GCM".
		return channelNames;
	}

	/**
	 * sets the app id
	 * @param applicationId	- app id
	 * @return void
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * serialize the data to Json String
	 * @return	string containing json form of the json object
	 */
	public String toJson() {
		// Produces {"application_id":..,"client_id":..,"nonce":..,"channel_names":["GCM"]}, or
		// null on any exception.
		JSONObject jObj = null;
		JSONArray chanArr = null;
		String st = null;
		try {
			jObj = new JSONObject();
			chanArr = new JSONArray();
			jObj.put("application_id", applicationId);
			jObj.put("client_id", clientId);
			jObj.put("nonce", nonce);
			for(String channel : channelNames){
				chanArr.put(channel);
			}
			jObj.put("channel_names", chanArr);
			String str  = jObj.toString();
			st = str;
		}catch(Exception e) {
			
		}
		return st;
	}

	/**
	 * sets the client id
	 * @param clientId	- clientId
	 * @return void
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * sets the nonce
	 * @param nonce	- nonce
	 * @return void
	 */
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
}
