/*
 * A scheduled task that re-enrolls the device when stored enrollment data changed after the last
 * enrollment and at least one upload period has passed. getFrequency2 picks that period in
 * seconds: a one-shot override first, then the cached policy's upload frequency, else one day.
 * execute2 compares update times from the enrollment data store with the device id store's last
 * enrollment time, then calls the session provider's enroll(true).
 */
package com.zenrivio.csp.core.device;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.common.scheduler.SchedulerTask;
import com.zenrivio.csp.core.AppInfoProvider;
import com.zenrivio.csp.core.policy.CachedPolicy;
import com.zenrivio.csp.core.policy.Policy;
import com.zenrivio.csp.core.policy.PolicyClient;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class EnrollmentDataUploadTask extends SchedulerTask {
	/**
	 * Negative means no override; execute2 resets it to -1, so a set value applies to one run
	 * only.
	 */
	private static long overrideFrequency = -1;
	private Context context;
	private static final String CSP_ENROLLMENTUPLOAD_TASK = "CspEnrollmentDataUploadTask";

	public EnrollmentDataUploadTask(Context context) {
		this.context = context;
	}

	public static void setOverrideFrequency(long frequency) {
		overrideFrequency = frequency;
	}

	@Override
	public String getName() {
		return "EnrollmentDataUploadTask";
	}

	@Override
	public long getFrequency2() {
		LogRouter.debug(CSP_ENROLLMENTUPLOAD_TASK,
				"CspEnrollmentDataUploadTask::GetFrequency()");
		if (overrideFrequency >= 0) {
			LogRouter.debug(CSP_ENROLLMENTUPLOAD_TASK,
					"Returning frequency as : " + overrideFrequency);
			return overrideFrequency;
		} else {
			PolicyClient policyClient = new PolicyClient(context);
			String cspPolicyKey = AppInfoProvider.getInstance(context,
					"e4924ad0-c513-11e3-be43-ef8523d0c858").getPolicyKey();
			CachedPolicy cachedPolicy = policyClient
					.getCachedPolicy(cspPolicyKey);
			if ((cachedPolicy != null) && (cachedPolicy.getPolicy() != null)) {
				Policy policy = cachedPolicy.getPolicy();
				// A policy value of -1 means unset and falls through to the one-day default.
				if (policy.getGeneralSettings().getUploadFrequency() != -1) {
					return policy.getGeneralSettings().getUploadFrequency();
				}
			}
		}
		// Default period: 1 * 24 * 60 * 60 = 86400 seconds, one day.
		return 1 * 24 * 60 * 60;
	}

	@Override
	public ETaskStatus execute2() {
		LogRouter.debug(CSP_ENROLLMENTUPLOAD_TASK,
				"CspEnrollmentDataUploadTask::Execute()");
		if (overrideFrequency >= 0) {
			// Cleared before getFrequency2 is called below, so the threshold in this run already
			// comes from the policy or the default.
			overrideFrequency = -1;
		}

		EnrollmentDataStore dataStore = new EnrollmentDataStore(context);
		ArrayList<Long> timesList = dataStore.getLastUpdateTimes();
		if (timesList == null) {
			LogRouter
					.error(CSP_ENROLLMENTUPLOAD_TASK, "Couldn't fetch last update time from DB");
			return ETaskStatus.TaskDBError;
		} else if (timesList.size() == 0) {
			LogRouter
					.error(CSP_ENROLLMENTUPLOAD_TASK, "There is not enrollment Data to be sent.");
			return ETaskStatus.TaskSucceeded;
		}

		DeviceIdStore store = new DeviceIdStore(context);
		long lastEnrollmentTime = store.getLastEnrollmentTime();

		boolean isTheDataChanged = false;

		Iterator<Long> timeIter = timesList.iterator();
		while (timeIter.hasNext()) {
			long curTime = timeIter.next();
			// Only times strictly after the last enrollment and before now count; a stored time
			// that lies in the future is ignored.
			if (curTime > lastEnrollmentTime
					&& curTime < AppUtils.getCurrentTimeSeconds()) {
				isTheDataChanged = true;
				break;
			}
		}

		if (!isTheDataChanged) {
			LogRouter.debug(CSP_ENROLLMENTUPLOAD_TASK,
					"Enrollment data has not been updated since last enrollment.");
			return ETaskStatus.TaskSucceeded;
		}

		long timeNow = AppUtils.getCurrentTimeSeconds();
		// Example: now 100000 and a period of 86400 give 13600, so enrollment happens only if the
		// last one was at or before 13600.
		long requiredTime = timeNow - getFrequency2();
		if (lastEnrollmentTime <= requiredTime) {
			LogRouter.debug(CSP_ENROLLMENTUPLOAD_TASK,
					"Going for enrollment.");
			CspSessionProvider sessionProvider = new CspSessionProvider(context);
			sessionProvider.enroll(true);

		} else {
			LogRouter
					.debug(CSP_ENROLLMENTUPLOAD_TASK,
							"There is still some time to send it.");
		}

		return ETaskStatus.TaskSucceeded;
	}
}
