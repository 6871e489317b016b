/*
 * Runs the CDC Initialize request off the UI thread and records whether it worked. doInBackground
 * first builds JSON parameters from AppSettings and ConfigManager; if any mandatory value is
 * missing, it sends one exception event per missing value and skips the SDK call. Otherwise it
 * calls CspSdkClient.initialize. It then stores the result in AppSettings' CDC-initialized flag
 * and reports a final success log or failure exception. onPostExecute then notifies the shared
 * CDCInitializeObserver, whatever the result was.
 */
package com.alvavo.csp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.alvavo.core.settings.AppSettings;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.csp.R;
import com.zenrivio.csp.sdk.CspSdkClient;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CDCInitializeTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "CDCInitializeTask";
	Context mContext;
	private String mParams;
	private AppSettings mPolicyManager;

	public CDCInitializeTask(Context context, Void params, Boolean result) {
		this.mContext = context;
		
		// Stored once here and used later both to read the request inputs and to record the
		// outcome.
		mPolicyManager = AppSettings.getInstance(mContext);
	}

	/**
	 * A successful result sends a log event and ignores both error arguments. A failure sends an
	 * exception event that carries the given code and description. In both cases the event goes
	 * out through CSPUtility.invokeReportEvent.
	 */
	private void reportEvent(Boolean success, String errorCode,
			String errorDescription) {
		if (success) {
			String log = setupLogEvent("Initialize was successful.");
			CSPUtility.invokeReportEvent(mContext, log);
		} else {
			String exception = setupExceptionEvent("Initialize failed.",
					errorCode, errorDescription);
			CSPUtility.invokeReportEvent(mContext, exception);
		}
	}

	private String setupExceptionEvent(String description, String errorCode,
			String errorDescription) {
		LoggingEvent log = new LoggingEvent();
		
		String params = log.toJSONString(
				mContext,
				ConfigManager.getInstance(mContext).getCspApplicationId(),
				"initialize",
				description,
				"", CSPReportEventTask.EventType.exception.name(),
				"Exception", errorCode,
				errorDescription);
		return params;
	}

	/**
	 * Returns the JSON text, or "" when validation fails; doInBackground takes "" to mean that no
	 * request should be sent. The flag is cleared first so it reads false while this attempt is in
	 * progress.
	 */
	private String setupInitializeTask() {
		mPolicyManager.setCdcInitialized(false);
		JSONObject jsonObject = new JSONObject();
		String params = "";
		
		// Get required parameters.
		String myAccountId = mPolicyManager.getMyAccountId();
		String appId = ConfigManager.getInstance(mContext).getCdcApplicationId();
		String subRefId = mPolicyManager.getSubRefId();
		String clientId = mPolicyManager.getClientId();
		
		// Validate mandatory args.
		// If any mandatory field is empty, this won't work.
		if (TextUtils.isEmpty(myAccountId) || TextUtils.isEmpty(appId)
				|| TextUtils.isEmpty(subRefId) || TextUtils.isEmpty(clientId) ) {

			// Report an event.
			if (TextUtils.isEmpty(myAccountId)) {
				reportEvent(false, "1004", "");
			}
			if (TextUtils.isEmpty(appId)) {
				reportEvent(false, "1005", "");
			}
			if (TextUtils.isEmpty(subRefId)) {
				reportEvent(false, "1006", "");
			}
			if (TextUtils.isEmpty(clientId)) {
				reportEvent(false, "1007", "");
			}
			
			LogFacade.error(TAG, "One or more of the mandatory parameters is empty.");
		} else {
			// Prepare JSON args.
			try {
				// Every key name comes from string resources. If a JSONException occurs it is only
				// logged, and whatever was put in before the failure is still serialized below.
				jsonObject.put(mContext.getString(R.string.cdc_my_account_id_key),
						myAccountId);
				jsonObject.put(mContext.getString(R.string.cdc_app_id_key), appId);
				jsonObject.put(mContext.getString(R.string.cdc_caller_type_key),
						mContext.getString(R.string.cdc_caller_type_value));

				if (!TextUtils.isEmpty(clientId)) {
					jsonObject.put(
							mContext.getString(R.string.csp_client_id_key),
							clientId);
				}
				if (!TextUtils.isEmpty(subRefId)) {
					jsonObject.put(
							mContext.getString(R.string.csp_sub_ref_id_key),
							subRefId);
				}
			} catch (JSONException e) {
				LogFacade.error(TAG, "JSON exception: " + e);
			}
			params = jsonObject.toString();
		}
		return params;
	}

	private String setupLogEvent(String description) {
		LoggingEvent log = new LoggingEvent();
		
		String params = log.toJSONString(
				mContext,
				ConfigManager.getInstance(mContext).getCspApplicationId(),
				"initialize",
				description,
				CSPReportEventTask.EventType.log.name(), "Log",
				"");
		return params;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
        // Starts as false, so a validation failure or a thrown exception is stored and reported as
        // a failed initialize.
        Boolean response = false;
        
        try {
	        // Setup the parameters.
	        mParams = setupInitializeTask();
	        
	        // Send the Initialize request through CSP.
	    	if (!TextUtils.isEmpty(mParams)) {
	    		LogFacade.info(TAG, "Calling Initialize with params: " + mParams);
	    		
	    		CspSdkClient cspClient = new CspSdkClient(mContext);
	    		response = cspClient.initialize(mParams);
	    	}
        } catch(Exception e) {
        	LogFacade.error(TAG, "Exception: " + e);
        	// This is reported as 1014, and execution then continues into the final 1002 failure
        	// report below.
        	reportEvent(false, "1014", e.toString());
        }

		LogFacade.info(TAG, "CDC Initialize was successful? = " + response);
		// Always runs because exceptions are caught above, so the flag reflects the outcome of
		// this attempt.
		mPolicyManager.setCdcInitialized(response);
		reportEvent(response, "1002", "");
		
        return response;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread. Observers receive no argument; the outcome is available only
		// through the flag saved in AppSettings.
		CDCInitializeObserver.getInstance(mContext).asyncNotifyObservers();
	}
}
