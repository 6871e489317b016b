/*
 * When the launching intent is a payment campaign, this checks the payment mode if ODT is already
 * enabled and otherwise starts ODT, using the application context for those checks. Any exception,
 * including the one thrown when no activity is attached, is logged at error level. finish2 runs in
 * the finally block on every path.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.campaign.CampaignUtils;
import com.ixsarix.utils.ODTUtils;

public class URLMarketingCampaignFragment extends TaskFragment {
	private static String logTag = "URLMarketingCampaignFragment";
	
	@Override
	public void execute() {
		LogFacade.debug(logTag, "Executing the URLMarketingCampaignFragment");
		try {
			Activity activity = getActivity();
			if(CampaignUtils.isPaymentCampaign(activity.getIntent())) {
				LogFacade.debug(logTag, "Starting the payment");
				
				Context context = activity.getApplicationContext();
				
				if(ODTUtils.isODTEnabled(context))
					ODTUtils.checkPaymentMode(activity, null, false);
				else
					ODTUtils.startODT(context);
			}
		} catch(NullPointerException ex) {
			if(LogFacade.isLoggable(logTag, 6))
				LogFacade.error(logTag, "Null pointer exception: "+ex);
		} catch(Exception ex) {
			if(LogFacade.isLoggable(logTag, Log.ERROR))
				LogFacade.error(logTag, "Exception: "+ex);
		} finally {
			finish2();
		}
	}
}
