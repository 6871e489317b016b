package com.zenrivio.csp.core.analytics;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.policy.CachedPolicy;
import com.zenrivio.csp.core.policy.PolicyStore;
import com.zenrivio.csp.util.AppUtils;

/**
 * The type Report event client.
 */
public class ReportEventClient {
    private Context context;

    /**
     * Instantiates a new Report event client.
     *
     * @param context the context
     */
    public ReportEventClient(final Context context) {
        this.context = context;
    }

    /**
     * This function lets client report an event given as a JSON string.
     * Usage:
     * reportEvent("{\"applicationid\":\"testappid\",
     * \"eventtype\":\"instrumentation\",
     * \"timestamp\":\"201103241040\",
     * \"profileid\":\"aaaaaaaa-eenn-gggg-2222-dddddddddddd\",
     * \"category":\"system\",
     * \"eventsource":\"CPUtilisation\",
     * \"eventseverity":\"9\",
     * "\"eventid":\"467846523\",
     * "\"event_data":{\"extra_data\":\"abc\",
     * \nw_connected\":False,
     * \"created\":\"2015-01-01 08:09:10\",
     * \"available\":\"True\",
     * \"connected\":\"True\",
     * \"type_name\":\"WIFI\"}}") *
     *
     * @param reportEvent the report event
     * @return true if the event was stored
     */
    public boolean reportEvent(String reportEvent) {

        EventDetail eventDetail = new EventDetail();
        if (!eventDetail.isValidEvent(reportEvent)) {
            LogRouter
                    .error("CspReportEventClient", "Failed to load event data passed in report client event");
            return false;
        }

        String applicationId = eventDetail.getEventData().getAppId();
        String eventType = eventDetail.getEventData().getEventType();

        PolicyStore policyStore = new PolicyStore(context);
        CachedPolicy cachedPolicy = policyStore.getPolicy(applicationId);
        if (!(cachedPolicy == null || cachedPolicy.getPolicy() == null)
                && !cachedPolicy.getPolicy().isEventTypeEnabled(eventType)) {
            //policy download was done, but specific policy for an event may be disabled.
            LogRouter.info("CspReportEventClient",
                    String.format("Event collection is disabled for event type %s for app %s",
                            eventType, applicationId));
            return false;
        }
        EventUploadStore uploadStore = new EventUploadStore(context);
        // The first report for an app and type records the current time as its last upload time.
        // Later reports find that row and leave it unchanged. This runs before storeEvent, so the
        // row is kept even if storing fails.
        String timestamp = uploadStore.getLastUploadTime(applicationId,eventType);
        //if last upload time is not there, then store the current date time as last upload time
        if (timestamp == null) {
            uploadStore.storeUploadTime(applicationId,eventType,String.valueOf(AppUtils.getCurrentTime()));

        }
        EventStore store = new EventStore(context);
        boolean result = false;
        result = store.storeEvent(eventDetail.getEventData());

        if (!result) {
            LogRouter.error("CspReportEventClient", "Failed to store event information to database");
            return false;
        }

        //Resume the scheduled task
        Intent intent = new Intent(context, CspScheduledTaskManager.class);
        CspScheduledTaskManager.getInstance().resume(context, intent);

        return true;
    }

}
