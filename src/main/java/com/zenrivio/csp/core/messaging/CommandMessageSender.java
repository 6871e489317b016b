package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.RESTErrors;
import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.sdk.CspHttpException;

import java.util.ArrayList;

/**
 * Sends command message to devices through server.
 *
 */
public class CommandMessageSender {
	private Context context;

	/**
	 * Constructor
	 * @param ctx	- context
	 */
	public CommandMessageSender(Context ctx) {
		context = ctx;
	}

	/**
	 * try to send the data to the device through the given service url.
	 * @param urlPrefix	- service url received from discoverys
	 * @param id		- device id
	 * @param data		- data to be passed
	 * @return boolean	- true if success; false in case of error
	 */
	private boolean sendToDevice(String urlPrefix, String id, String data) {
		// An empty prefix returns false without a request. Only CspHttpException is caught here.
		boolean result = false;

		try {
			if(urlPrefix.isEmpty() == false) {
				String urlPath = urlPrefix + "/GlobalNotifyClient/ClientID(" + id + ")"; 
				LogRouter.verbose("CspCommandMessageSender", "Sending message: " + urlPath);

				CspHttpClient httpClient = new CspHttpClient(context);
				// The response body is ignored, so success means the post did not throw.
				httpClient.postRequest(urlPath, data, "application/json", "00000000-0000-0000-0000-000000000000");
				result = true;
			}
		} catch (CspHttpException e) {
			// ErrorPendingDelivery counts as success. Its toString must parse as an int, or
			// Integer.parseInt throws.
			if(e.getErrorCode() == Integer.parseInt(RESTErrors.ErrorPendingDelivery.toString())) {
				result = true;
			} else {
				LogRouter.error("CspCommandMessageSender", "REST call failed, " + e.getErrorMessage());
			}
		}

		return result;
	}

	/**
	 * sends message to specific device
	 * @param payload	- the data to send to specific device
	 * @return boolean	- true if success; false if failed;
	 */
	public boolean sendMessage(String payload) {
		boolean result = false;

		//Get device id from new session provider 
		CspSessionProvider sp = new CspSessionProvider(context);
		DeviceIdentity device = sp.getDeviceIdentity(false);
		if(device == null) {
			return result;
		}

		String deviceId = device.getClientId();
		if(deviceId == null || deviceId.isEmpty() == true) {
			LogRouter.error("CspCommandMessageSender", "Failed to retrieve device Id to send new message to server");
			return result;
		}

		SendMessageSerializer sms = new SendMessageSerializer(context);
		if(sms.load(payload, deviceId) == false) {
			LogRouter.error("CspCommandMessageSender", "Failed to deserialize the new message json passed");
			return result;
		}

		//Get the Global service from server lookup
		ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(context);
		ServerInfo si = sdc.getServerInfo(ServerNames.SERVER_GLOBAL_SERVICE.toString());
		if(si == null) {
			LogRouter.error("CspCommandMessageSender", "Failed to do sd look up to get global service for sending message");
			return result;
		}

		ArrayList<String> serviceList = new ArrayList<String>();
		serviceList.add(si.getPrimaryUrl());
		serviceList.add(si.getSecondaryUrl());
		// Serialized once and reused for both URLs.
		String reqData = sms.serialize();

		// The primary URL is tried before the secondary, stopping at the first success. If both
		// fail, result holds the secondary's false.
		for(String url : serviceList) {
			// The target id in the URL comes from the loaded message data, not directly from
			// deviceId.
			result = sendToDevice(url, sms.getMessageData().getClientId(), reqData);
			if(result) {
				LogRouter.verbose("CspCommandMessageSender", "Uploaded message: " + sms.getMessageData().getCommandString());
				return true;
			}
		}

		return result;
	}

}
