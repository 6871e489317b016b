/*
 * Fetches the CSP client ID through getAppInfo and acts on it. doInBackground builds the request
 * string, calls the CSP client API, and returns the raw response. onPostExecute parses the first
 * array element for the device ID and the service discovery URLs, saves the URLs, starts
 * SetEnrollmentData for unregistered users, and stores the ID. When the ID differs from the stored
 * one, it sends the ID in a UU command and may start CDC Initialize. Each failure sends a coded
 * exception event and calls rescheduleGetAppInfoTask, which clears the stored client ID and uses
 * up one retry to set an alarm.
 */
package com.alvavo.csp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.alvavo.core.settings.AppSettings;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.csp.R;
import com.zenrivio.csp.sdk.CspServiceLocator;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.property.UserProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSPGetAppInfoTask extends AsyncTask<String, Void, String> {

    private static final String GETAPPINFO_OPCODE = "get";
    private static final String GETAPPINFO_APP_ID = "application_id\":\"";
	private static final String GETAPPINFO_DEVICE_ID_CALLBACK = "\"device_id_callback\": \"";
	private static final String SERVICE_DISCOVERY_URLS = "urls";
    private static final String TAG = "CSPGetAppInfoTask";
    private static final String CSP_CLIENT_ID = "deviceid";
	private static final String UU_COMMAND = "UU";
	/**
	 * Static, so it is shared by every task instance. getAndSet makes the enrollment analytics
	 * event go out at most once per process, even if two tasks run at the same time.
	 */
	private static AtomicBoolean mEventReported = new AtomicBoolean(false);
    
	Context mContext;
	private AppSettings mPolicyManager;

	public CSPGetAppInfoTask(Context context, String params, Void noparams,
			String response) {
		this.mContext = context;
		
		mPolicyManager = AppSettings.getInstance(mContext);
	}

	/**
	 * Builds the lifecycle_csp_enrollment analytics event, and only when the report sink says it
	 * is available. cd24 is "Install ID" when the branding referrer storage holds a non-empty iid.
	 * Otherwise it is "Forced Registration" or "Frictionless", depending on the FORCE_REGISTRATION
	 * config.
	 */
	private void eventReport(){
		String affId, skuValue;
		
		ReportSink report = new ReportManagerDelegate(mContext);
		if(report.isAvailable()){
			Report r = ReportBuilder.createReport("event");
			
			r.putField("event", "lifecycle_csp_enrollment");
			r.putField("category", "Lifecycle");
			r.putField("action", "Enrollment Successful");
			r.putField("feature", "General");
			r.putField("interactive", "false");
			
			StorageManagerDelegate smDelegate = new StorageManagerDelegate(mContext);
	        /** Set cd24.  Install ID and registration cases **/
	        final Storage iidStorage = (Storage)smDelegate.getItem("branding.referrer");
	        String iid = null;
	        if(iidStorage != null ){
	        	iid = iidStorage.getString("iid", "");
	        	if(!TextUtils.isEmpty(iid)){
	        		
	        		r.putField("&cd24", "Install ID");
	        	}
	        }
	        // This also covers the case where the referrer storage is missing, because iid is
	        // still null then.
	        if(TextUtils.isEmpty(iid)){
	        	final ConfigManager config = ConfigManager.getInstance(mContext);
	    		if(config != null){
	    			if(config.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)){
	    				r.putField("&cd24", "Forced Registration");
	    			} else {
	    				r.putField("&cd24", "Frictionless");
	    			}
	    				
	    		}
	        }

			/*
			 * Report for aff id
			 */
			affId = ConfigManager.getInstance(mContext).getConfigPrefix(
					ConfigManager.Configuration.AFFID_SKU_PAIR);
			// A missing affiliate ID only leaves cd8 unset; it is logged and the event is still
			// sent.
			if (!TextUtils.isEmpty(affId)) {
				r.putField("&cd8", affId);
				LogFacade.debug("report lifecycle_csp_enrollment", "affid: "
						+ affId);
			} else {
				LogFacade.debug("report lifecycle_csp_enrollment",
						"Can't get affid.");
			}
			
			skuValue = ConfigManager.getInstance(mContext).getAffIdSku();
			if(!TextUtils.isEmpty(skuValue)){
				r.putField("&cd9", skuValue);
			}
			
			/*
			 * Report for subscription type.
			 */
			int subscriptionType = new LicenseManagerDelegate(mContext).getSubscriptionType();
			// The subscription type maps as follows: 2 gives "Free", 1 gives "Trail", 3 or 4 gives
			// "Paid", and 0 gives "Not Set". Any other value leaves cd10 off the event.
			if (subscriptionType == 2)
				r.putField("&cd10", "Free");
			else if (subscriptionType == 1)
				r.putField("&cd10", "Trail");
			else if (subscriptionType == 3 || subscriptionType == 4)
				r.putField("&cd10", "Paid");
			else if (subscriptionType == 0)
				r.putField("&cd10", "Not Set");
			
			if(iidStorage != null){
				String bid = iidStorage.getString("bid", "");
				if( !TextUtils.isEmpty(bid) ){
					r.putField("&cd25", bid);
				}
			}

			report.report(r);
		}
	}
	
	/**
	 * The description comes before the code here. A success sends a fixed "Generated client id."
	 * log and ignores both arguments.
	 */
	private void reportEvent(Boolean success, String errorDescription,
			String errorCode) {
		if (success) {
			String log = setupLogEvent("Generated client id.");
			CSPUtility.invokeReportEvent(mContext, log);
		} else {
			String exception = setupExceptionEvent(errorDescription, errorCode);
			CSPUtility.invokeReportEvent(mContext, exception);
		}
	}

	/**
	 * Always sends an exception event whatever the first argument is. The exception text travels
	 * as the extra detail field.
	 */
	private void reportEventWithStackTrace(Boolean success,
			String errorDescription, String errorCode, String stackTrace) {
		String exception = setupExceptionEventWithStackTrace(errorDescription,
				errorCode, stackTrace);
		CSPUtility.invokeReportEvent(mContext, exception);
	}

	/**
	 * Reschedules a GetAppInfo call after the configured retry interval.
	 */
	private void rescheduleGetAppInfoTask ( )
	{
		// Invalidate the client ID in AppSettings.
		mPolicyManager.setClientId("");
		
		// Allow the GetAppInfo call to be rescheduled while retries remain.
		if(mPolicyManager.getRetryCount() > 0)
		{
			// Check if the phone has data connectivity.
			NetworkManagerDelegate networkManager = new NetworkManagerDelegate(mContext);

			// The client ID was already cleared above whatever happens here. That way the next
			// successful response always looks like a new ID and triggers the UU command. When
			// neither Wi-Fi nor mobile data is enabled, nothing is scheduled and no retry is used
			// up.
			if(networkManager.isWifiEnabled() || networkManager.isMobileDataEnabled())
			{
				// Decrement getAppInfo retry count.
				mPolicyManager.setRetryCount(mPolicyManager.getRetryCount() - 1);
				

				// Schedule another getAppInfo after the retry interval.
				int delay = ConfigManager.getInstance(mContext).getCspRetryInterval();
				// The same intent and request code 0 always resolve to the same PendingIntent.
				// Cancelling it first leaves at most one retry alarm pending.
				Intent intent = QuaveVexIntents.CSP_GETAPPINFO.createIntent(mContext);
				PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Cancel any existing pending intents.
				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);

				if(pendingIntent != null)
				{
					LogFacade.info(TAG, "Rescheduling GetAppInfo");
					// The delay is added to elapsedRealtime, which is in milliseconds, so a value
					// of 60000 fires one minute later. ELAPSED_REALTIME does not wake a sleeping
					// device.
					AlarmUtils.scheduleOneShot(alarmManager, 
							AlarmManager.ELAPSED_REALTIME, 
							SystemClock.elapsedRealtime() + delay, 
							pendingIntent);
				}
			}
		}
	}

	/**
	 * Sends the CSP client ID in a UU command.
	 */
	private void sendCSPClientIdInUUCommand()
	{
		// Skipped entirely until the user is registered. The ID sent is the one onPostExecute has
		// just stored.
		String clientId = mPolicyManager.getClientId();

		// Send a user update command only if user is already registered, and client ID isn't empty.
		if(UserProperties.getBoolean(mContext, "user_registered")
				&& !TextUtils.isEmpty(clientId) )
		{
			// Create the user update command.
			Command command = CommandManager.getInstance(mContext).createCommand(UU_COMMAND);
		    LogFacade.info(TAG, "Sending CSP client ID in UU command: " + clientId);
			command.putField("csp_id", clientId);
			
			// Send the UU command.
			CommandSender commandSender = new CommandSender(mContext, false);
            if (LogFacade.isLoggable(TAG, Log.DEBUG) == true) 
                LogFacade.debug(TAG, "User Update command = " + command.toString());
			commandSender.addCommand(command);
			// The UU command is queued and sent before CDC Initialize is considered, so Initialize
			// is started only on this path, after the new ID has gone out.
			commandSender.sendCommands(false, false, false);
			
			// Check if we also need a Initialize call.
			boolean isDrawerEnabled = 
					ConfigManager.getInstance(mContext).getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
			LogFacade.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isDrawerEnabled);
				
			// The drawer config decides whether CDC Initialize follows. Its outcome is announced
			// later through CDCInitializeObserver.
			if(isDrawerEnabled) {
				CSPUtility.invokeCDCInitialize(mContext);
			}
		}
	}

	/**
	 * This overload takes seven arguments. The stack-trace variant below uses the nine-argument
	 * form, which adds an empty field and the detail text.
	 */
	private String setupExceptionEvent(String description, String errorCode) {
		LoggingEvent log = new LoggingEvent();
		String params = log.toJSONString(
				mContext,
				ConfigManager.getInstance(mContext).getCspApplicationId(),
				"getAppInfo",
				description,
				CSPReportEventTask.EventType.exception.name(), "Exception",
				errorCode);
		return params;
	}

	private String setupExceptionEventWithStackTrace(String description,
			String errorCode, String stackTrace) {

		LoggingEvent log = new LoggingEvent();
		String params = log.toJSONString(
				mContext,
				ConfigManager.getInstance(mContext).getCspApplicationId(),
				"getAppInfo",
				description,
				"", CSPReportEventTask.EventType.exception.name(),
				"Exception", errorCode,
				stackTrace);
		return params;

	}

	/**
	 * Builds the request by string concatenation instead of JSONObject. For an appId of "abc" and
	 * operation "get", it produces {"application_id":"abc","op": "get","device_id_callback":
	 * followed by the CSP_GETAPPINFO intent's string form in quotes and a closing brace.
	 */
	private static String setupGetAppInfoTask(final String appId,
			final String operation) {
		StringBuilder params = new StringBuilder();
		params.append("{\"");
		params.append("application_id\":\"");
		params.append(appId);
		params.append("\",\"");
		params.append("op\": \"");
		params.append(operation);
		params.append("\",\"");
		params.append("device_id_callback\": \"");
		params.append(QuaveVexIntents.CSP_GETAPPINFO.toString());
		params.append("\"");
		params.append("}");
		return params.toString();
	}

	/**
	 * Builds the success log payload that reportEvent sends for a generated client ID.
	 */
	private String setupLogEvent(String description) {
		String params = "";
		LoggingEvent log = new LoggingEvent();

		params = log.toJSONString(
				mContext,
				ConfigManager.getInstance(mContext).getCspApplicationId(),
				"getAppInfo",
				description,
				CSPReportEventTask.EventType.log.name(), "Log",
				"");
		return params;
	}


	@Override
	protected String doInBackground(String... params) {

		String response = "";
		
		try {
			String appId = ConfigManager.getInstance(mContext)
					.getCspApplicationId();
			// The request string is built even when appId is empty; it is only used in the else
			// branch.
			String arguments = setupGetAppInfoTask(appId,
					GETAPPINFO_OPCODE);

			if (TextUtils.isEmpty(appId)) {
				LogFacade.debug(TAG, "CSP app id is empty.");
				// Reported as 1013. Because the response stays "", onPostExecute will then also
				// report 1009 and call rescheduleGetAppInfoTask.
				reportEvent(false, "CSP getAppInfo is failing because of empty CSP app id", "1013");
				response = "";
			} else {
				
				LogFacade.info(TAG, "Calling GetAppInfo");
				// Uses the application context and the vendor key from resources. The returned
				// string goes unchanged to onPostExecute.
				response = CspServiceLocator.getClientApi(
						mContext.getApplicationContext(), mContext.getString(R.string.csp_vendor_key))
						.getAppInfo(arguments);
				
				
				// Sent after the call returns, even if the response turns out empty or invalid. It
				// goes out only on the first call in this process.
				if(!mEventReported.getAndSet(true))
					eventReport();
					
			}
			
		} catch (Exception e) {
			LogFacade.error(TAG, "Exception: " + e);
			// Reported as 1008 with the exception text. The response then stays "", so
			// onPostExecute will also take its empty-response path.
			reportEventWithStackTrace(false,
					"Exception in calling CSP getAppInfo", "1008",
					e.toString());

			/*
			 * Reschedule a new GetAppInfo attempt using the Alarm
			 * manager.
			 */
			rescheduleGetAppInfoTask();
		}

		return response;

	}

	/*
	 * OnPostExecute must be invoked on UI thread.
	 */
	@Override
	protected void onPostExecute(String client) {

		 // Value 1 means the parsed ID should be sent in a UU command. It is set to 0 when the ID
		 // matches the one already stored.
		 int isClientIdUpdated = 1; // Flag to know whether client ID returned by CSP is different from the one already on the phone.
		
		LogFacade.debug(TAG, "JSON response:" + client);

	
		// Code 1009 covers every empty result, including one caused by an empty app ID or an
		// exception in doInBackground.
		if (TextUtils.isEmpty(client)) {
			LogFacade.debug(TAG, "CSP client id is empty.");
			reportEvent(false, "CSP getAppInfo is returning empty JSON", "1009");
			
			/*
             * Reschedule a new GetAppInfo attempt using the Alarm manager.
             */
            rescheduleGetAppInfoTask();
		} else {

		String cspClientId;
		try {
			// The response must be a JSON array whose first element holds both deviceid and urls.
			// A non-array response, an empty array, or a missing key throws JSONException and
			// leads to the 1012 path.
			JSONArray jsonObject = new JSONArray(client);
			JSONObject unitObject = jsonObject.getJSONObject(0);

			cspClientId = unitObject.getString(CSP_CLIENT_ID);
			LogFacade.info(TAG, "CSP Client Id:" + cspClientId);

			if (TextUtils.isEmpty(cspClientId)) {
				reportEvent(false, "CSP getAppInfo is returning empty client ID", "1010");
				
				/*
	             * Reschedule a new GetAppInfo attempt using the Alarm manager.
	             */
	            rescheduleGetAppInfoTask();
	            // Returns early, so nothing is stored, no success is reported, and no UU command
	            // is sent.
	            return;
			} else {
				
				/**
				 * Check Service Discovery URLs.
				 */
				String serviceDiscoveryUrls = unitObject
						.getString(SERVICE_DISCOVERY_URLS);
				// Saved even when empty. An empty value is reported as 1011, but processing
				// continues and the client ID is still accepted.
				AppSettings.getInstance(mContext).setServiceDiscoveryUrls(
						serviceDiscoveryUrls);
				LogFacade.info(TAG, "CSP Service Discovery URLs:"
						+ serviceDiscoveryUrls);

				if (TextUtils.isEmpty(serviceDiscoveryUrls)) {
					reportEvent(false,
							"CSP getAppInfo is returning empty SD URLs",
							"1011");
				}

				// For an unregistered user, enrollment starts here. The UU command later is then
				// skipped, because sendCSPClientIdInUUCommand also requires user_registered.
				if (!UserProperties.getBoolean(mContext,
						"user_registered")) {
					// If CSP SetEnrollmentData hasn't been called yet, invoke it.
					LogFacade.info(TAG, "Calling setEnrollmentData.");
					CSPUtility.invokeSetEnrollmentData(mContext);
				}
			}
		} catch (JSONException e) {
			LogFacade.debug(TAG, "Exception in parsing JSON response:" + e);
			reportEvent(false, "CSP getAppInfo is returning invalid JSON", "1012");
			
			/*
             * Reschedule a new GetAppInfo attempt using the Alarm manager.
             */
            rescheduleGetAppInfoTask();
            return;
		}
		// Reached only when parsing gave a non-empty client ID.
		reportEvent(true, "", "");

        // If an existing client ID was already returned by CSP, don't send it again.
        if(mPolicyManager.getClientId().contentEquals(cspClientId))
        {
        	isClientIdUpdated = 0;
        }

		// Stored after the comparison so that the comparison uses the previous value. For example,
		// a stored "abc" and a response of "abc" give 0 and no UU. After a reschedule has cleared
		// the stored value to "", the same "abc" gives 1.
		mPolicyManager.setClientId(cspClientId);

		if (isClientIdUpdated == 1)
			sendCSPClientIdInUUCommand();
	}
}
}
