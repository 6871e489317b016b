/*
 * Scheduled task that enrolls the device through the session provider and times its next run from
 * the cached identity's expiry, backing off when it has just run.
 */
package com.zenrivio.csp.core.device;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.common.scheduler.SchedulerTask;
import com.zenrivio.csp.util.AppUtils;

public class EnrollmentTask extends SchedulerTask {

	private Context context;
	/**
	 * Seconds value of the last execute2 run; starts at 0, so the first check after expiry sees a
	 * large gap.
	 */
	private long lastExecutionTime = 0;

	public EnrollmentTask(Context context) {
		this.context = context;
	}

	@Override
	public String getName() {
		return "McEnrollmentTask";
	}

	@Override
	public long getFrequency2() {
		LogRouter.debug("CspEnrollmentTask","CspEnrollmentTask::GetFrequency()");
		CspSessionProvider sesionProvider = new CspSessionProvider(context);
		DeviceIdentity identity = sesionProvider.getCachedIdentity();
		// Stays -1 when no cached identity exists.
		long frequency = -1;
		if (identity != null) {
			long time_now = AppUtils.getCurrentTimeSeconds();
			long timeDiff = identity.getExpiryTime()
					- time_now;
			frequency = timeDiff;
			// After expiry, runs at once (0) unless the task ran within the last 60 seconds, then
			// waits 3600; e.g. ran 30 s ago gives 3600, ran 120 s ago gives 0.
			if (frequency < 0) {
				long execTimeDiff = AppUtils.getCurrentTimeSeconds() - lastExecutionTime;
				if (execTimeDiff <= 60) {
					frequency = 3600;
					LogRouter.debug("CspEnrollmentTask","last executation time was less than 1 minute("
									+ execTimeDiff
									+ " seconds), will return "
									+ frequency + " seconds");
				} else {
					frequency = 0;
				}
			}
		}
		return frequency;
	}

	@Override
	public ETaskStatus execute2() {
		lastExecutionTime = AppUtils.getCurrentTimeSeconds();
		CspSessionProvider csp = new CspSessionProvider(context);
		DeviceIdentity did = csp.enroll(false);
		String clientId = null;
		if (did != null) {
			clientId = did.getClientId();
		}
		if ((clientId != null) && !clientId.isEmpty()) {
			return ETaskStatus.TaskSucceeded;
		} else {
			// A missing client id is reported as failure only for a network error; any other
			// status is reported as success.
			ETaskStatus status = csp.getLastStatus();
			if (status == ETaskStatus.NetworkError) {
				return ETaskStatus.NetworkError;
			} else {

				return ETaskStatus.TaskSucceeded;
			}
		}
	}

}
