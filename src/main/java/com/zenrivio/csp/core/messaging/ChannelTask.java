package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.common.scheduler.SchedulerTask;

import java.util.ArrayList;

/**
 * Requests  and places runnable in scheduler queue for task to be execute for push registration
 *
 */
public class ChannelTask extends SchedulerTask {
	private Context context;	/**< Context */
	private final String tag = "ChannelTask";	/**< TAG for LOG */

	/**
	 * Constructor
	 * @param ctx	- context of the caller
	 */
	public ChannelTask(Context ctx) {
		context = ctx;
	}

	/**
	 * gets the first available registered app id
	 * @return String	//registered app id
	 */
	private String getAppId() {
		// Only the first registered id is used. Returns null when none are registered or the store
		// returns null.
		String appId = null;
		
		AppRegistrationStore appReg = new AppRegistrationStore(context);
		ArrayList<String> list = appReg.getAppIds();
		if(list != null && !list.isEmpty()) {
			appId = list.get(0); //Using the first application
			LogRouter.verbose("CspChannelTask", "getAppId() : using appid=" + appId);
		} else {
			LogRouter.error("CspChannelTask", "getAppId() : 0 apps registered");
		}
		return appId;
	}
	
	/**
	 * execute the current task
	 */
	@Override
	public ETaskStatus execute() {
		String appId = getAppId();
		// A missing app id is reported as TaskDBError.
		if (appId == null || appId.isEmpty() == true)
			return ETaskStatus.TaskDBError;
		
		ChannelKeyFetcher getKeys = new ChannelKeyFetcher(context);
		boolean isReqSuccess = getKeys.requestKey(appId);

		if (isReqSuccess == false) {
			LogRouter.error("CspChannelTask", "execute(): CspGetChannelKeys : requestKey() failed, appid=" + appId);
			// Every requestKey failure maps to NetworkError, including parse and push-registration
			// failures.
			return ETaskStatus.NetworkError;
		}

		return ETaskStatus.TaskSucceeded;		
	}

	/**
	 * get the frequency of current task
	 * @return long	- task frequency
	 */
	@Override
	public long getFrequency() {
		// -1 is returned when there is no app id or no stored details.
		long ret = -1;
		String appId = getAppId();
		if (appId == null || appId.isEmpty() == true)
			return ret;
		
		ChannelKeyStore chanKeyStore = new ChannelKeyStore(context);
		ChannelDetailSerializer details = chanKeyStore.getChannelDetails(appId);
		if(details == null) {
			LogRouter.error("CspChannelTask", "getFrequency(): failed to read ttl from db.");
			return ret;
		}
		String strVal = details.getTtl();
		// The value is the ttl column, which storeChannelDetails writes as an absolute expiry time
		// in milliseconds, not an interval. A null or non-numeric value throws here, uncaught.
		ret = Long.parseLong(strVal, 10);
		return ret;
	}

	/**
	 * get the name of the current task
	 * @return String	- name of task
	 */
	@Override
	public String getName() {
		return "ChannelTask";
	}

	/**
	 * tells whether the task uses its last execution
	 * @return boolean	- always true
	 */
	@Override
	public boolean usesLastExecution() {
		return true;
	}
}
