/*
 * Stores log and exception messages as analytics events when the matching CspConfig.state bit is
 * set. logMessage and logException always forward to LogRouter first. storeEvent then builds an
 * EventInfo through buildEvent, wraps it in an EventDetail and saves it through EventStore. After
 * a successful save it asks CspScheduledTaskManager to resume. The instance and context are
 * static, and each getInstance call replaces the context.
 */
package com.zenrivio.csp.common.log;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.AppInfoProvider;
import com.zenrivio.csp.core.analytics.EventData;
import com.zenrivio.csp.core.analytics.EventDetail;
import com.zenrivio.csp.core.analytics.EventInfo;
import com.zenrivio.csp.core.analytics.EventStore;
import com.zenrivio.csp.util.AppUtils;
import com.zenrivio.csp.util.CspRuntimeFlags;

public class CloudEventLogger {

	private static CloudEventLogger instance = null;
	/**
	 * Used by every store and build; it is the context from the latest getInstance call.
	 */
	private static Context context = null;
	
	/**
	 * -1 means no thread is excluded, since Java thread ids are positive.
	 */
	private long disabledThreadId = -1;
	
	/**
	 * Gets the cloud event logger instance.
	 *
	 * @param ctx
	 *            application Context
	 * @return the instance
	 */
	public static CloudEventLogger getInstance(Context ctx) {
		if (instance == null) {
			instance = new CloudEventLogger();
		}
		
		context = ctx;
		
		return instance;
	}
	
	 /**
	  * Returns false without storing when called on the excluded thread; for example, after
	  * setDisabledThreadId(12), calls on thread 12 store nothing.
	  */
	 private boolean storeEvent(String event_type, String method_name, String message)
	 {
		 boolean rc = false;
		 long tid = Thread.currentThread().getId();
		 if(disabledThreadId == tid)
		 {
			 LogRouter.debug("CloudLogger", "Logs disabled for this thread id :" + disabledThreadId);
			 return rc;
		 }
		 
		 EventInfo event_info = buildEvent(event_type, method_name, message);
		 EventDetail detail = new EventDetail(event_info);
		 detail.stripReservedKeys();
		 
		 EventStore event_store = new EventStore(context);
		 rc = event_store.storeEvent(detail.getEventData());
		 if(rc == false)
		 {
			 LogRouter.error("CloudLogger", String.format("%s event stored failed for method %s",
					 event_type, method_name));
		 }
		 else
		 {
			 LogRouter.error("CloudLogger", String.format("%s event stored successfull for method %s",
					 event_type, method_name)); 
			 // Resume is requested only after a successful store.
			 Intent intent = new Intent(context, CspScheduledTaskManager.class);
			 CspScheduledTaskManager.getInstance().resume(context, intent);
		 }
		 
		 return rc;
	 }
	 
	 private EventInfo buildEvent(String event_type, String method_name, String message)
	 {
		 EventInfo event_info = new EventInfo();
		 
		 AppInfoProvider provider = AppInfoProvider.getInstance(context,
         		"YOUR_CSP_APP_ID");
		 event_info.setAppId(provider.getAppId());
		 event_info.setEventType(event_type);
		 
		 String current_time_millis = String.valueOf(AppUtils.getCurrentTimeMillis());
		 event_info.setTimestamp(current_time_millis);
		 
		 EventData event_data = new EventData();
		 event_data.setComponent(method_name);
		 event_data.setMachineName(AppUtils.getMachineName());
		 event_data.setMessage(message);
		 event_data.setMethodName(method_name);
		 // Every event is marked critical, whether it is a log or an exception.
		 event_data.setSeverity("critical");
		 // Produces, for example, "sdk_version=" followed by the version from CspRuntimeFlags.
		 String sdk_version_info = "sdk_version=" + CspRuntimeFlags.getSdkVersion();
		 event_data.setAdditionalInfo(sdk_version_info);
		 
		 event_info.setEventData(event_data);
		 
		 return event_info;
	 }
	 
	 /**
	  * Only one thread can be excluded; each call replaces the previous id.
	  */
	 public void setDisabledThreadId(long tid)
	 {
		 disabledThreadId = tid;
	 }
	 
	 public boolean logMessage (String logTag, String message)
	 {
		 boolean rc = false;
		 LogRouter.debug(logTag, message);
		 // Bit value 1 enables stored log events; state 5 (binary 101) stores both logs and
		 // exceptions, while state 4 stores only exceptions.
		 if( (CspConfig.state & 1) != 0)
		 {
			 rc = storeEvent("log", logTag, message);
		 }
		 return rc;
	 }
	 
	 public boolean logException (String logTag, String message)
	 {
		 boolean rc = false;
		 LogRouter.error(logTag, message);
		 // Bit value 4 enables stored exception events, independently of bit 1.
		 if( (CspConfig.state & 4) != 0)
		 {
			 rc = storeEvent("exception", logTag, message);
		 }
		 return rc;
	 }
}
