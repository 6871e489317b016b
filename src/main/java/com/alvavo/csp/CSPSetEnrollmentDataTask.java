/*
 * Sends the enrollment data to CSP through the client API's setEnrollmentData call. doInBackground
 * builds a JSON object from AppSettings values, the branding ID, the package ID and the affiliate
 * ID, including each optional entry only when it is non-empty. It then makes the call with the
 * application ID given to the constructor. The enrollment-pending flag is cleared before the
 * request is built and later set to the call's boolean result. Every outcome is reported as a log
 * event or as an exception event carrying "1001".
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
import com.zenrivio.csp.sdk.CspServiceLocator;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OemBranding;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPSetEnrollmentDataTask extends AsyncTask<Void, String, Boolean> {

    private static final String TAG = "CSPSetEnrollmentDataTask";
	Context mContext;
	private String mParams;
	private String mApplicationId;
	private ConfigManager mConfigManager;
	private AppSettings mPolicyManager;

	public CSPSetEnrollmentDataTask(Context context, Void params,
			String application, Boolean result) {
		this.mContext = context;
		// Passed as the first argument of setEnrollmentData. This is separate from the package ID
		// placed inside the JSON.
		this.mApplicationId = application;
		
		mPolicyManager = AppSettings.getInstance(mContext);
		mConfigManager = ConfigManager.getInstance(mContext);
	}

	/**
	 * The dynamic branding ID is tried first, and the OEM branding ID is the fallback. Any result
	 * of two characters or fewer, or null, becomes "". For example, "ab" becomes "" while "abc" is
	 * kept.
	 */
	private String getBrandingID() {
		final DynamicBrandingManagerDelegate dynamicBrandingManager = new DynamicBrandingManagerDelegate(
				mContext);
		String id = dynamicBrandingManager.getBrandingId();
		if (TextUtils.isEmpty(id))
			id = OemBranding.getBrandingId(mContext);
		if (id == null || id.length() <= 2)
			id = "";
		return id;
	}

	/**
	 * On failure, the given text (the code "1001" from doInBackground) fills the final field of
	 * the exception event. On success it is ignored.
	 */
	private void reportEvent(Boolean success, String errorDescription) {
		if (success) {
			String log = setupLogEvent("SetEnrollmentData was successful.");
			CSPUtility.invokeReportEvent(mContext, log);
		} else {
			String exception = setupExceptionEvent("SetEnrollmentData failed.",
					errorDescription);
			CSPUtility.invokeReportEvent(mContext, exception);
		}
	}

	private String setupExceptionEvent(String description, String response) {
		LoggingEvent log = new LoggingEvent();
		
		String params = log.toJSONString(mContext,
				mConfigManager.getCspApplicationId(), "setEnrollmentData",
				description,
				CSPReportEventTask.EventType.exception.name(),
				"Exception", response);

		return params;
	}

	private String setupLogEvent(String description) {
		LoggingEvent log = new LoggingEvent();
		String params = log.toJSONString(mContext,
				mConfigManager.getCspApplicationId(), "setEnrollmentData",
				description, CSPReportEventTask.EventType.log.name(),
				"Log", "");

		return params;

	}

	/**
	 * The flag is cleared before building, so it reads false until doInBackground stores the
	 * result.
	 */
	private String setupSetEnrollmentDataTask() {
		
		mPolicyManager.setEnrollmentPending(false);
		
		JSONObject jsonObject = new JSONObject();
		String appId = CSPUtility.getPackageId(mContext);
		
		String subRefId = mPolicyManager.getSubRefId();
		String myAccountId = mPolicyManager.getMyAccountId();
		String provisionId = mPolicyManager.getProvisionId();
		String oemId = getBrandingID();
		String affId = CommonPhoneUtils.getAffId(mContext);
		
		try {
			if (!TextUtils.isEmpty(affId)) {
				/**
				 * Set Affid First.
				 */
				jsonObject.put(mContext.getString(R.string.csp_aff_id), affId);
			}
			
			if (!TextUtils.isEmpty(provisionId)) {
				jsonObject.put(
					mContext.getString(R.string.csp_provision_id_key),
					provisionId);
			}
			
			if (!TextUtils.isEmpty(appId)) {
				jsonObject.put(mContext.getString(R.string.csp_package_id_key),
						appId);
			}
			
			if (!TextUtils.isEmpty(subRefId)) {
				jsonObject.put(mContext.getString(R.string.csp_product_id_key),
						subRefId);
			}

			// The encryption entry is always added, so the JSON always has at least one key.
			jsonObject.put(mContext.getString(R.string.csp_encryption_key),
					mContext.getString(R.string.csp_encryption_value));
			
			if (!TextUtils.isEmpty(oemId)) {
				jsonObject.put(
					mContext.getString(R.string.csp_branding_id_key),
					oemId);
			}
			
			// The account ID is nested in a user-info object, not stored at the top level. The
			// result looks like {"<user info key>":{"<account key>":"<id>"}}.
			if (!TextUtils.isEmpty(myAccountId)) {
				JSONObject userInfo = new JSONObject();
				userInfo.put(
						mContext.getString(R.string.csp_my_account_id_key),
						myAccountId);
				jsonObject.put(
						mContext.getString(R.string.csp_user_info),
						userInfo);
			}

		} catch (JSONException e) {
			// Only logged. The entries added before the failure are still returned and sent.
			LogFacade.error(TAG, "JSON exception: " + e);
		}

		return jsonObject.toString();
	}


	@Override
	protected Boolean doInBackground(Void... arg) {
        // Stays false if the call throws, so the pending flag ends up false and a failure event
        // goes out.
        Boolean response = false;
        
		try {
			// Setup the parameters.
			mParams = setupSetEnrollmentDataTask();
			
			// Send the SetEnrollmentData request through CSP.
			if (!TextUtils.isEmpty(mParams)) {
				LogFacade.info(TAG, "Calling SetEnrollmentData with params: " + mParams);
				
				// Uses the activity or service context as given, whereas CSPGetAppInfoTask passes
				// the application context.
				response = CspServiceLocator.getClientApi(mContext,
						mContext.getString(R.string.csp_vendor_key))
						.setEnrollmentData(mApplicationId,
						mParams, response);
			}
		} catch(Exception e) {
			LogFacade.error(TAG, "Exception: " + e);
		}

		LogFacade.info(TAG, "CSP SetEnrollmentData was successful? = " + response);
		// Always runs because exceptions are caught above, so the flag holds this attempt's
		// result.
		mPolicyManager.setEnrollmentPending(response);
		
		reportEvent(response, "1001");
		
		return response;
	}

}
