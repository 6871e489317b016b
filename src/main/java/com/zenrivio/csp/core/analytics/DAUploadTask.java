/*
 * Runs as a scheduler task that uploads stored analytics events for one app id and event type at a
 * time. getFrequency2 scans the event store and the cached policies, deletes events whose
 * analytics or event type is disabled, records a pair in the appId and eventType fields and
 * returns the wait until the soonest upload is due. execute2 then uploads the events of that
 * recorded pair, so it relies on getFrequency2 having run first. An upload builds a header from
 * the session's client id and posts to one or both servers, chosen by bits of the policy's server
 * mask and resolved through service discovery. combineStatus merges the two results.
 */
package com.zenrivio.csp.core.analytics;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.ETaskStatus;
import com.zenrivio.csp.common.scheduler.SchedulerTask;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.core.discovery.AppInfo;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryResponse;
import com.zenrivio.csp.core.policy.CachedPolicy;
import com.zenrivio.csp.core.policy.PolicyClient;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;

public class DAUploadTask extends SchedulerTask {
	private Context context = null;
	/**
	 * Set only by getFrequency2 and read by execute2; both start null and are reset at the start
	 * of each getFrequency2 call.
	 */
	private String appId = null;
	private String eventType = null;

	/**
	 * Bits of the policy server mask: 0x1 selects the SERVER_DATA_ANALYTICS upload and 0x2 the
	 * SERVER_DATA_ANALYTICS_FLUME upload; both may be set.
	 */
	private int msmqMask = 0x1;
	private int flumeMask = 0x2;

	public DAUploadTask(Context context) {
		this.context = context;
	}

	/**
	 * Merges the per-server results using the same mask. With both bits set, both uploads must
	 * succeed; with one bit, only that upload counts; with neither bit, the result stays
	 * NetworkError. For mask 3 with MSMQ succeeded and Flume failed, the first branch sees
	 * flumeStatus not TaskSucceeded and returns NetworkError.
	 */
	private ETaskStatus combineStatus(int policyMask, ETaskStatus flumeStatus, ETaskStatus msmqStatus) {
		ETaskStatus status = ETaskStatus.NetworkError;

		if (((policyMask & msmqMask) != 0) && ((policyMask & flumeMask) != 0)) {
			if (flumeStatus == ETaskStatus.TaskSucceeded && msmqStatus == ETaskStatus.TaskSucceeded) {
				// both should be successful
				status = ETaskStatus.TaskSucceeded;
			}
			// else return NetworkError
		} else if ((policyMask & msmqMask) != 0) {
			if (msmqStatus == ETaskStatus.TaskSucceeded)
				status = ETaskStatus.TaskSucceeded;
		} else if ((policyMask & flumeMask) != 0) {
			if (flumeStatus == ETaskStatus.TaskSucceeded)
				status = ETaskStatus.TaskSucceeded;
		}

		return status;
	}

	/**
	 * Resolves the named server, then posts the report to its primary URL and, only if that fails,
	 * to its secondary. The first success deletes the report's events from EventStore and records
	 * the current time as the last upload for this app and event type, which getFrequency2 later
	 * reads. If no URL is usable or every post fails, NetworkError is returned and the events stay
	 * stored.
	 */
	private ETaskStatus uploadEvents(EventReport eventReport, String appId, String eventType, String serverName) {
		ETaskStatus status = ETaskStatus.NetworkError;

		ServerInfo serverInfo = fetchUploadUri(appId, serverName);
		if (serverInfo == null) {
			return status;
		}
		
		ArrayList<String> serverList = new ArrayList<String>();
		
		// A URL equal to the text "null", ignoring case, is skipped the same as a Java null.
		if(null!=serverInfo.getPrimaryUrl() && serverInfo.getPrimaryUrl().compareToIgnoreCase("null") != 0) {
			serverList.add(serverInfo.getPrimaryUrl());
		}

		if(null!=serverInfo.getSecondaryUrl() && serverInfo.getSecondaryUrl().compareToIgnoreCase("null") != 0) {
			serverList.add(serverInfo.getSecondaryUrl());
		}

		// Serialized once, so both URLs receive the same body.
		String jsonStr = eventReport.toJson().toString();
		boolean uploadSuccess = false;
		for (String url : serverList) {
			if(url.isEmpty())
				continue;

			uploadSuccess = postAnalyticsData(url, appId, eventType, jsonStr);
			
			if (uploadSuccess) {
				LogRouter.debug("CspDAUploadTask", "Successfully uploaded telemetry record to server");

				// delete events stored on db
				EventStore eventStore = new EventStore(context);
				eventStore.deleteEventList(eventReport.getEventList());

				EventUploadStore uploadStore = new EventUploadStore(context);
				uploadStore.storeUploadTime(appId, eventType, String.valueOf(AppUtils.getCurrentTime()));
				break;
			}
		}

		if (uploadSuccess)
			status = ETaskStatus.TaskSucceeded;

		return status;
	}

	/**
	 * Returns null when appId is null or the session yields no client id, which makes execute2
	 * stop with NetworkError. affId and both log sizes are fixed at "0"; the other values come
	 * from AppUtils, and the timestamp is the current time.
	 */
	private DAUploadHeader buildUploadHeader(String appId) {
		DAUploadHeader header = null;

		if (appId != null) {
			CspSessionProvider sessionProvider = new CspSessionProvider(context);
			DeviceIdentity deviceId = sessionProvider.getSession(false);

			String clientId = null;

			if (deviceId != null) {
				clientId = deviceId.getClientId();
			}

			if (clientId != null) {
				header = new DAUploadHeader();
				header.setAffId("0");
				header.setAppId(appId);
				header.setClientId(clientId);

				header.setCollectionLogSize("0");

				header.setCulture(AppUtils.getCulture());
				header.setDeviceOs(AppUtils.getDeviceOs());
				header.setDeviceType(AppUtils.getDeviceType(context));

				header.setEventLogSize("0");

				header.setSwId(AppUtils.getSwId(context));
				header.setHwId(AppUtils.getHwId(context));

				header.setTimestamp(String.valueOf(AppUtils.getCurrentTime()));
			} else {
				LogRouter.error("CspDAUploadTask", "Device id could not be fetched for setting to event upload header ");
			}
		}

		return header;
	}

	/**
	 * First looks for a server of the given name in the discovery response for this app. If that
	 * response is missing or lacks the name, it falls back to ServiceDiscoveryClient.getServerInfo
	 * for the name alone. Discovery runs only when the session yields a client id; otherwise, or
	 * when both lookups fail, the result is null and an error is logged.
	 */
	private ServerInfo fetchUploadUri(String appId, String serverName) {
		String CSP_APP_ID = appId;

		AppInfo appInfo = new AppInfo();
		appInfo.setAppId(CSP_APP_ID);
		appInfo.setOp("get");

		ServerInfo serverInfo = null;

		// Get Device Id
		CspSessionProvider sessionProvider = new CspSessionProvider(context);
		DeviceIdentity deviceId = sessionProvider.getSession(false);

		String CSP_CLIENT_ID = null;

		if (deviceId != null) {
			CSP_CLIENT_ID = deviceId.getClientId();
		}

		if (CSP_CLIENT_ID != null) {
			ServiceDiscoveryClient client = new ServiceDiscoveryClient(context);
			ServiceDiscoveryResponse response = client.getDiscoveryResponse(appInfo);
			if (response != null) {
				serverInfo = response.getServerByName(serverName);
				if (serverInfo != null)
					return serverInfo;
			}

			// server not found for the app. just get the uri for the server name
			serverInfo = client.getServerInfo(serverName);

			if (serverInfo == null) {
				LogRouter.error("CspDAUploadTask", "Analytics server uri could not be retrieved. This is neither available for the app nor for CSP");
			}
		} else {
			LogRouter.error("CspDAUploadTask", "Device id could not be fetched");
		}

		return serverInfo;
	}

	/**
	 * Posts the JSON body to the base URL with "PostAnalyticsData" appended directly, so the base
	 * must already end with its path separator; the app id and event type travel as headers.
	 * Returns false only on CspHttpException, which is logged. The time from client creation to
	 * response is reported through LogApiInstru only after a successful post.
	 */
	private boolean postAnalyticsData(String analyticsBaseUrl, String appId, String event_type, String eventData) {
		boolean success = true;
		final String action = "PostAnalyticsData";
		long duration = System.currentTimeMillis();

		try {
			CspHttpClient cspApp = new CspHttpClient(context);
			String uri = analyticsBaseUrl + action;
			String contentType = "application/json";
			String transactionId = "00000000-0000-0000-0000-000000000000";

			cspApp.addHeader("CSP-ApplicationId", appId);
			cspApp.addHeader("CSP-EventType", event_type);

			cspApp.postRequest(uri, eventData, contentType, transactionId);
			duration = System.currentTimeMillis() - duration;
			McCSPClientImpl.LogApiInstru("daUpload_android", String.valueOf(duration));
		} catch (CspHttpException e) {
			LogRouter.error("CspDAUploadTask", String.format("REST call failed, %s", e.getMessage()));
			success = false;
		}

		return success;
	}

	@Override
	public String getName() {
		return "DAUploadTask";
	}

	@Override
	public ETaskStatus execute2() {
		// TaskDBError is returned only when no events are queued for the pair, including a null
		// list; once events exist, each early exit and each failed upload returns NetworkError.
		ETaskStatus status = ETaskStatus.TaskDBError;

		LogRouter.debug("CspDAUploadTask", String.format("Uploading events for event type %s of app %s", eventType, appId));

		EventStore eventStore = new EventStore(context);
		ArrayList<EventInfo> queuedEvents = eventStore.getEvents(appId, eventType);
		if (queuedEvents != null && queuedEvents.size() > 0) {
			LogRouter.debug("CspDAUploadTask", String.format("There are %d event records to upload", queuedEvents.size()));
			EventReport eventReport = new EventReport();
			eventReport.setEventList(queuedEvents);

			status = ETaskStatus.NetworkError;

			// set the header
			DAUploadHeader header = buildUploadHeader(appId);
			if (header == null)
				return status;

			eventReport.setHeader(header);

			// check the policy
			PolicyClient policyClient = new PolicyClient(context);
			CachedPolicy cachedPolicy = policyClient.getPolicy(appId);

			if (cachedPolicy == null) {
				LogRouter.error("CspDAUploadTask", String.format("Failed to get policy for appid %s", appId));
				return status;
			}

			// The mask picks which uploads run; with neither bit set, nothing is posted and
			// combineStatus returns NetworkError.
			int policyMask = cachedPolicy.getPolicy().getAnalyticsSettings().getServerMask();

			ETaskStatus msmqStatus = ETaskStatus.NetworkError;
			ETaskStatus flumeStatus = ETaskStatus.NetworkError;

			if ((policyMask & msmqMask) != 0) {
				msmqStatus = uploadEvents(eventReport, appId, eventType, ServerNames.SERVER_DATA_ANALYTICS.toString());
				if (msmqStatus == ETaskStatus.TaskSucceeded) {
					LogRouter.debug("CspDAUploadTask", "Successfully uploaded events to MSMQ");
				} else {
					LogRouter.debug("CspDAUploadTask", "Failed uploading events to MSMQ");
				}
			}

			// Runs after the first upload whatever its outcome; each call resolves its own server
			// and records its own upload time on success.
			if ((policyMask & flumeMask) != 0) {
				flumeStatus = uploadEvents(eventReport, appId, eventType, ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString());
				if (flumeStatus == ETaskStatus.TaskSucceeded) {
					LogRouter.debug("CspDAUploadTask", "Successfully uploaded events to Flume");
				} else {
					LogRouter.debug("CspDAUploadTask", "Failed uploading events to Flume");
				}
			}

			// combine the MSMQ and Flume status
			status = combineStatus(policyMask, flumeStatus, msmqStatus);
		}

		return status;
	}

	@Override
	public long getFrequency2() {
		// Returns -1 when there is nothing to schedule: no stored app ids, no policies, or no
		// enabled event type with stored events. Otherwise it returns the smallest wait across all
		// enabled pairs, in the units of AppUtils.getCurrentTime, since the elapsed time is
		// compared with the policy's upload frequency directly.
		long frequency = -1;
		// Cleared first, so a call that finds nothing leaves execute2 with null ids.
		appId = null;
		eventType = null;

		EventStore eventStore = new EventStore(context);
		ArrayList<String> appIds = eventStore.getUniqueAppIds();

		if (appIds == null || appIds.size() == 0) {
			return frequency;
		}

		PolicyClient policyClient = new PolicyClient(context);
		ArrayList<CachedPolicy> policyList = policyClient.getPolicies(appIds);

		if (policyList == null) {
			return frequency;
		}

		long delvalue = -1;

		for (CachedPolicy cachedPolicy : policyList) {

			EventStore evtStore = new EventStore(context);
			ArrayList<String> eventTypesList = evtStore.getEventTypes(cachedPolicy.getAppId());

			if (eventTypesList == null) {
				continue;
			}

			// A disabled analytics policy discards every stored event of the app instead of
			// keeping it for later.
			if (!cachedPolicy.getPolicy().getAnalyticsSettings().isEnabled()) {
				evtStore.deleteEventsByApp(cachedPolicy.getAppId());
				continue;
			}

			for (String eventType : eventTypesList) {
				boolean eventTypeEnabled = cachedPolicy.getPolicy().isEventTypeEnabled(eventType);
				int uploadFreqSec = cachedPolicy.getPolicy().getUploadFrequency(eventType);

				if (!eventTypeEnabled) {
					evtStore.deleteEventsByAppAndType(cachedPolicy.getAppId(), eventType);
					continue;
				}

				// Each enabled pair overwrites these fields. After the loop they name the last
				// enabled pair visited, or, if the loop returns early on a zero wait, the pair
				// that produced it.
				this.appId = cachedPolicy.getAppId();
				this.eventType = eventType;

				EventUploadStore uploadStore = new EventUploadStore(context);
				String lastUploadTimeStr = uploadStore.getLastUploadTime(cachedPolicy.getAppId(), eventType);
				long timeSinceLastUploadMs = 0;

				if (lastUploadTimeStr != null) {
					// A stored value that isn't a decimal long throws NumberFormatException out of
					// this method.
					long lastTime = Long.valueOf(lastUploadTimeStr);

					long currentTime = AppUtils.getCurrentTime();
					timeSinceLastUploadMs = lastTime;
					long diff = currentTime - timeSinceLastUploadMs;

					// The elapsed value is narrowed to int range here.
					diff = (int)diff;

					long remDiff = 0;

					// Within the interval, the wait is what remains of it: frequency 60 with 20
					// elapsed gives 40. Past the interval, the wait runs to the next multiple of
					// the frequency: 150 elapsed gives (2 + 1) * 60 - 150 = 30, and an exact
					// multiple such as 120 gives 0.
					if (diff < uploadFreqSec) {
						remDiff = uploadFreqSec - diff;
					} else {
						int rem = 0;

						// A frequency of 0 leaves rem at 0, so the division below never runs with
						// a zero divisor and the wait becomes 0.
						if (uploadFreqSec > 0)
							rem = (int)diff % uploadFreqSec;

						if (rem != 0) {
							remDiff = (diff / uploadFreqSec + 1) * uploadFreqSec - diff;
						} else if (rem == 0) {
							remDiff = 0;
						}
					}

					delvalue = remDiff;

					// A frequency of -1 means no wait has been found yet. A smaller wait replaces
					// it, and a wait of 0 returns at once because nothing can be sooner.
					if (-1 == frequency || frequency > delvalue) {
						if(delvalue == 0)
							return delvalue;

						frequency = delvalue;
					}

					continue;
				} else {
					
					// With no upload recorded, the current time is stored as if an upload had just
					// happened, so a new pair's first upload waits one full frequency.
					uploadStore.storeUploadTime(cachedPolicy.getAppId(), eventType,
							String.valueOf(AppUtils.getCurrentTime()));

					delvalue = uploadFreqSec;

					if (-1 == frequency || frequency > delvalue) {
						if(delvalue == 0)
							return delvalue;

						frequency = delvalue;
					}

					continue;
				}
			}
		}
		return frequency;
	}
}
