/*
 * Runs as a scheduled task that turns the per-API timing records kept by InstruStore into
 * analytics events. execute2 asks the store for every recorded API name, loads aggregated stats
 * for each, builds an "instru" event through buildEvent and saves it through EventStore; only
 * after a save succeeds are that API's timing rows deleted, so an API whose save failed keeps its
 * rows for the next run. The run interval comes from getFrequency2, which reads the sample rate
 * that InstruConfig.readConfig may have reloaded from instru.cfg.
 */
package com.zenrivio.csp.common.instrumentation;

import android.content.Context;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.common.scheduler.SchedulerTask;
import com.zenrivio.csp.core.AppInfoProvider;
import com.zenrivio.csp.core.analytics.EventData;
import com.zenrivio.csp.core.analytics.EventDetail;
import com.zenrivio.csp.core.analytics.EventInfo;
import com.zenrivio.csp.core.analytics.EventStore;
import com.zenrivio.csp.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class InstruDataUploadTask extends SchedulerTask {
	private Context context = null;

	public InstruDataUploadTask(Context ctx) {
		context = ctx;
	}

	
	/**
	 * Fills an event with the app id, the current timestamp and the stats strings as loaded. The
	 * sample rate in seconds is written as a GMT clock time: 90 seconds becomes "00:01:30" and
	 * 3600 becomes "01:00:00".
	 */
	private EventInfo buildEvent(Context ctx, InstruStats stats) {
		
		EventInfo eventInfo = new EventInfo();
		
		eventInfo.setAppId(AppInfoProvider.getAppInfo(context, "YOUR_CSP_APP_ID").getAppId());
		eventInfo.setEventType("instru");
		eventInfo.setTimestamp(String.valueOf(AppUtils.getCurrentTimestamp()));

		// the upload interval (in seconds) is reported as a time of day
		long currMillis = getFrequency2();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(currMillis * 1000);
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("HH:mm:ss");
		String refreshTimerInterval = dateFormatGmt.format(new Date(currMillis * 1000));

		EventData eData = new EventData();
		
		eData.setComponent("CSPInstru");
		eData.setRefreshTimerInterval(refreshTimerInterval);
		eData.setMethodName(stats.getApiName());
		eData.setCallCount(stats.getCount());
		eData.setMinTime(stats.getMinTime());
		eData.setMaxTime(stats.getMaxTime());
		eData.setAvgTime(stats.getAvgTime());
		eData.setPercent50Time(stats.getP50Time());
		eData.setPercent80Time(stats.getP80Time());
		eData.setPercent95Time(stats.getP95Time());
		
		eventInfo.setEventData(eData);

		return eventInfo;
	}

	/**
	 * A failure for any single API, whether its stats could not be loaded or its event was not
	 * stored, makes the task report TaskFailed, but the loop still goes on to the remaining APIs.
	 */
	@Override
	public ETaskStatus execute2() {

		boolean allRecsSynced = true;
		
		InstruStore store = new InstruStore(context);
		
		ArrayList<String> apiNames = store.listApiNames();
		
		/*
		 * traverse the list of non-uploaded instrumentation info
		 */
		for(String apiName : apiNames) {

			LogRouter.debug("CspAPIInstruDataUploadTask",String.format("Fetching instrumentation data for %s from DB", apiName));
			
			/*
			 * get the next available stats
			 */
			InstruStats stats = store.loadStats(apiName);
			
			if(stats != null) {
				
				LogRouter.debug("CspAPIInstruDataUploadTask",String.format("Uploading instrumentation data for %s", apiName));

				/*
				 * build the NGC event
				 */
				EventInfo eventInfo = buildEvent(context, stats);

				EventDetail eventDetail = new EventDetail(eventInfo);

				eventDetail.stripReservedKeys();
				
				EventStore evtStore = new EventStore(context);

				boolean ret = false;
				if (evtStore.storeEvent(eventDetail.getEventData())) {
					ret = true;
				}

				/*
				 * if storing the event is a success then
				 * - delete the uploaded records of this API from DB
				 * else do not delete
				 */
				if(ret) {
					
					LogRouter.debug("CspAPIInstruDataUploadTask",String.format("Event upload successful for API %s", apiName));

					/*
					 * NOTE: take care of API call count, so that count gets correct if additional 
					 * 		 record got added in parallel.
					 */
					store.deleteTimings(apiName, stats.getCount());

				} else {
					
					LogRouter.error("CspAPIInstruDataUploadTask",String.format("Event upload failed for API %s", apiName));

					// The rows stay in the table, so this API is picked up again on the next run.
					allRecsSynced = false;
				}
			} else {
				LogRouter.error("CspAPIInstruDataUploadTask",String.format("Couldn't retrieve instrumentation data for %s", apiName));
				
				allRecsSynced = false;
			}
		}
		
		return (allRecsSynced) ? ETaskStatus.TaskSucceeded : ETaskStatus.TaskFailed;
	}

	/**
	 * Returns the current sample rate in seconds from CspConfig; buildEvent also calls this, so
	 * the event reports the same interval.
	 */
	@Override
	public long getFrequency2() {
		return InstruConfig.getSampleRate();
	}

	@Override
	public String getName() {
		return "InstrumentationDataUploadTask";
	}
	
}
