/*
 * Caches JSON data per app id and service in a local store, returning it at once and refreshing
 * stale entries in the background. initialize reads the app id from the init JSON, runs service
 * discovery and writes a protected record with the init params and TTL for each discovered
 * service. getData returns the cached JSON tagged stale or fresh and, once the TTL has lapsed,
 * queues fetchDataAsync on a single-thread executor; that task posts the init params to a
 * discovered URL, stores the reply and passes it to a subscribed callback. The in-memory
 * lastFetchTimes map drives every TTL check, and initialize and expireTtl clear entries in it to
 * force the next refresh.
 */
package com.zenrivio.csp.core.cache;

import android.content.Context;

import com.zenrivio.csp.common.ActionType;
import com.zenrivio.csp.common.DataStatus;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.discovery.AppInfo;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryResponse;
import com.zenrivio.csp.core.policy.CachedPolicy;
import com.zenrivio.csp.core.policy.PolicyClient;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide singleton from getInstance; shutdown stops the executor and clears the instance, so
 * the next getInstance builds a new one.
 */
public class CdcClient {

	/**
	 * Fixed id, separate from callers' app ids, used for discovery, the policy lookup and as the
	 * fourth argument of every HTTP post.
	 */
	private final String CSP_APPLICATION_ID = "00000000-0000-0000-0000-000000000000";
	private ExecutorService executor;
	/**
	 * Seconds, from AppUtils.getCurrentTimeInSeconds, of the last successful background fetch.
	 * Keys are the service name alone, so every app id using a service shares one timestamp. The
	 * map lives only in memory, so after a restart the first getData for each service counts as
	 * expired.
	 */
	private HashMap<String, Long> lastFetchTimes = new HashMap<String, Long>();
	/**
	 * Callback strings keyed by appId and serviceName joined with no separator; read on the
	 * executor thread by fetchDataAsync.
	 */
	private HashMap<String, String> callbacks = new HashMap<String, String>();
	private Context context;

	private static CdcClient instance = null;

	/**
	 * This is a parameterized constructor.
	 * 
	 * @param context
	 *            Context information
	 */
	private CdcClient(Context context) {
		this.context = context;
		executor = Executors.newFixedThreadPool(1); // single thread serializes background fetches
	}

	public static CdcClient getInstance(Context context) {
		// Only the first call's context is kept; later contexts are ignored until shutdown clears
		// the instance.
		if (instance == null) {
			instance = new CdcClient(context);
		}

		return instance;
	}
	
	/**
	 * This method is used to check the expiration of Ttl interval
	 * @param serviceName service name
	 * @return true/false
	 */
	private boolean isTtlExpired(String serviceName, Long ttl) {
		boolean bExpired = false;
		Long lock = lastFetchTimes.get(serviceName);

		// No recorded fetch counts as expired, so the first check after start, initialize or
		// expireTtl always asks for a refresh.
		if (lock == null) {
			bExpired = true;
			LogRouter.debug("McCDCObjectImpl",
					"ttl not applied for first call. service :" + serviceName);
		} else {
			Long iCurrentTime = AppUtils.getCurrentTimeInSeconds();
			// Example: last fetch at 1000, now 1031, ttl 30 gives elapsed 31, which is expired; at
			// 1030 it is not, because the comparison is strict.
			Long iElapsed = iCurrentTime - lock;

			if (iElapsed > ttl) {
				bExpired = true;
				LogRouter.debug("McCDCObjectImpl",
						"ttl expired for service :" + serviceName);
			} else {
				LogRouter
						.debug("McCDCObjectImpl",
								String.format("ttl not expired, elapsed %d seconds for service '%s'.", iElapsed,
										serviceName));
			}
		}

		return bExpired;
	}

	/**
	 * This method is used to verify if the jsonString has the required keys
	 * @param jsonString jsonString
	 * @param requiredKeys required keys
	 * @return true/false
	 */
	private boolean hasRequiredKeys(String jsonString, String[] requiredKeys) {
		boolean bHasKeys = false;
		try {
			JSONObject obj = new JSONObject(jsonString);
			// Collects the JSON keys that match a required key ignoring case; each JSON key is
			// added at most once because of the break.
			ArrayList<String> fndkeys = new ArrayList<String>();
			Iterator<String> keysItr = obj.keys();
			while (keysItr.hasNext()) {
				String currKey = keysItr.next();
				for (String string : requiredKeys) {
					if (currKey.compareToIgnoreCase(string) == 0) {
						fndkeys.add(currKey);
						break;
					}
				}
			}

			// A count equal to the number of required keys means all were found; each found value
			// must then have a non-empty string form. Example: {"accountid":"A1","subrefid":""}
			// finds both keys but returns false.
			if (requiredKeys.length == fndkeys.size()) {
				bHasKeys = true;

				for (String stringForValidation : fndkeys) {
					// remove is used only to fetch the value; obj is local, so nothing outside
					// this check changes.
					Object objForValidation = obj
							.remove(stringForValidation);
					String string = objForValidation.toString();
					if (string == null || string.isEmpty()) {
						bHasKeys = false;
						break;
					}
				}
			}

		} catch (Exception e) {
		    LogRouter.error("McCDCObjectImpl",
					"Exception in keyExists method :" + e.getMessage());
		}

		return bHasKeys;
	}

	/**
	 * This method returns appId from data
	 * @param data data
	 * @return value appId value
	 * @throws CdcException
	 */
	private String extractAppId(String data) throws CdcException {
		String strAppId = null;
		try {
			JSONObject obj = new JSONObject(data);
			if (obj != null) {
				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// The first key equal to "appid" ignoring case wins; String.valueOf accepts
					// non-string values such as numbers before trimming.
					if (key.compareToIgnoreCase("appid") == 0) {
						strAppId = String.valueOf(obj.get(key)).trim();
						break;
					}
				}
			}
		} catch (Exception e) {
			CloudEventLogger.getInstance(context)
					.logException("McCDCObjectImpl", "invalid JSON or appid not found." + e.getMessage());
			throw new CdcException("invalid JSON or appid not found.", e.getMessage());
		}

		// The trimmed id must be 1 to 64 characters; an id of only spaces trims to empty and is
		// rejected.
		if (strAppId == null || strAppId.isEmpty() || strAppId.length() > 64) {
			CloudEventLogger.getInstance(context).logException("McCDCObjectImpl", "appid too long or empty or null.");
			throw new CdcException("appid too long or empty or null.", "appid too long or empty or null.");
		}

		return strAppId;
	}

	/**
	 * This method records fetch time
	 * @param serviceName service name
	 * @param executionTime execution time
	 */
	private void recordFetchTime(String serviceName, Long executionTime) {
		if (lastFetchTimes.containsKey(serviceName)) {
			lastFetchTimes.remove(serviceName);
		}
		// put alone would replace an existing entry; the prior remove leaves the same result.
		lastFetchTimes.put(serviceName, executionTime);
	}

	/**
	 * This method is used to discover services
	 * @param applicationId application id
	 * @return map of service name to its server urls
	 * @throws CdcException 
	 */
	private HashMap<String, ArrayList<String>> discoverServices(String applicationId) throws CdcException {
		// Maps each service name to its URLs, primary before secondary, skipping empty ones; a
		// service with both URLs empty maps to an empty list, and a repeated service name keeps
		// the later entry.
		HashMap<String, ArrayList<String>> serverUrls = new HashMap<String, ArrayList<String>>();
		LogRouter.debug("McCDCObjectImpl", "attempting CDC service discovery");

		ServiceDiscoveryResponse serviceDiscoveryResponse = null;

		AppInfo appInfo = new AppInfo();
		appInfo.setAppId(applicationId);
		appInfo.setOp("get");

		ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);
		// A discovery request runs on every call, so initialize and every requestData, through
		// getServiceUrls, each trigger one.
		serviceDiscoveryResponse = sdClient.getDiscoveryResponse(appInfo);
		if (serviceDiscoveryResponse == null) {
			LogRouter.error("McCDCObjectImpl",
					"service discovery failed.");
			throw new CdcException("service discovery failed.", "service discovery failed.");
		}

		ArrayList<ServerInfo> discoveredServerUrls = serviceDiscoveryResponse.getServerUrls();
		LogRouter.debug("McCDCObjectImpl", "No of recieved CDC Services= " + discoveredServerUrls.size());
		if (discoveredServerUrls.size() == 0) {
			LogRouter.error("McCDCObjectImpl",
					"Service discovery failed, possibly empty response.");
			throw new CdcException("Service discovery failed, possibly empty response.",
					"Service discovery failed, possibly empty response.");
		} else {
			for (ServerInfo serverInfo : discoveredServerUrls) {
				ArrayList<String> temp = new ArrayList<String>();
				if (!serverInfo.getPrimaryUrl().isEmpty())
					temp.add(serverInfo.getPrimaryUrl());
				if (!serverInfo.getSecondaryUrl().isEmpty())
					temp.add(serverInfo.getSecondaryUrl());
				serverUrls.put(serverInfo.getServiceName(), temp);
			}
		}

		return serverUrls;
	}

	/**
	 * This method gets Service Ttl value
	 * @param serviceName service name
	 * @return ttl from policy, or 30 if no policy is cached
	 */
	private long getServiceTtl(String serviceName) {
		// Default used when no policy is cached for the fixed id.
		long iTtl = 30;
		PolicyClient pc = new PolicyClient(context);
		CachedPolicy cp = pc.getPolicy(CSP_APPLICATION_ID);
		if (cp != null) {
			// Only an exact, case-sensitive match takes the discovered-device TTL; every other
			// service gets the general CDC service TTL.
			if (serviceName.compareTo("CDC_DiscoveredDevice") == 0) {
				iTtl = cp.getPolicy().getCdcPolicy()
						.getDiscoveredDeviceTtl();
			} else {
				iTtl = cp.getPolicy().getCdcPolicy()
						.getCdcServiceTtl();
			}
		}

		return iTtl;
	}

	/**
	 * This method fetches the data asynchronously
	 * @param appId app id
	 * @param serviceName service name
	 */
	private void fetchDataAsync(String appId, String serviceName) {
		// Runs on the executor thread, so all exceptions are caught and logged here; getData's
		// caller never sees them.
		try {
			LogRouter
					.debug("McCDCObjectImpl",
							String.format("fetching data for appid '%s' and service '%s' in background.", appId,
									serviceName));

			CdcStore store = new CdcStore(context);

			// Only records with non-empty init params, written by initialize or by setData with
			// initData, are fetched.
			if (store.load(appId, serviceName) && !store.getInitParams().isEmpty()) {
				// TTL is checked again on this thread. When several getData calls queue tasks
				// before the first fetch ends, the first task records the fetch time, and the
				// queued ones find the TTL unexpired and skip the REST call.
				if (isTtlExpired(store.getServiceName(), store.getTtl())) {
					CdcWsResponse response = requestData(serviceName, store.getInitParams());

					// Reached only when requestData returns; if it throws, no time is recorded and
					// the next getData queues another fetch.
					recordFetchTime(serviceName, AppUtils.getCurrentTimeInSeconds());
					// Stored ttl is refreshed from policy, while the refresh interval comes from
					// the reply's "ttl" field, or -1 when that can't be read.
					store.setTtl(getServiceTtl(serviceName));
					store.setRefreshInterval(response.getTtl());
					// The stored JSON carries a fresh status; getData overwrites the status again
					// on each read.
					response.setStatus(DataStatus.DATA_STATUS_FRESH.toString());
					store.setData(response.getJson());

					if (!store.store(appId, serviceName)) {
						LogRouter.error("McCDCObjectImpl",
								String.format("storage failed for '%s' and service '%s'", appId, serviceName));
					} else {
						LogRouter.debug("McCDCObjectImpl",
								String.format("successfully fetched data for '%s' and service '%s'.", appId,
										serviceName));
						// Callbacks are notified only after the new data has been stored.
						String callback = callbacks.get(appId + serviceName);

						if (callback != null) {
							McCSPClientImpl.OnUpdateDataCB(callback, store.getData());
							LogRouter.debug("McCDCObjectImpl",
									"Notified updated data for service :" + serviceName);
						} else
							LogRouter.debug("McCDCObjectImpl",
									"Can't notify as subscribe was not called for service" + serviceName);
					}
				} else {
					LogRouter.verbose("McCDCObjectImpl", "ttl not expired, no REST call");
				}
			} else {
				CloudEventLogger.getInstance(context).logException(
						"McCDCObjectImpl",
						String.format("Initialize() not called or init_data empty for '%s' and service '%s'.", appId,
								serviceName));
			}
		} catch (Exception e) {
			LogRouter.error("McCDCObjectImpl",
					"Exception in getDataAsync : " + e.getMessage());
		}
	}

	/**
	 * This method is used to get service request
	 * @param serviceName service name
	 * @param requestData request data
	 * @return CdcWsResponse
	 * @throws CdcException
	 */
	private CdcWsResponse requestData(String serviceName, String requestData) throws CdcException {
		String response = "";
		// URLs come from a fresh discovery; for an unknown service the list is empty, the loop is
		// skipped and the HTTP-failed exception below is thrown.
		ArrayList<String> arrUrls = getServiceUrls(serviceName);
		// The body either returns or throws, so the outcome is decided by the first URL in the
		// list.
		for (String serviceUrl : arrUrls) {
			try {
				CspHttpClient httpClient = new CspHttpClient(context);
				response = httpClient.postRequest(serviceUrl, requestData, "application/json", CSP_APPLICATION_ID);
				CdcWsResponse CdcWsResponse = new CdcWsResponse(context, response);
				return CdcWsResponse;
			} catch (Exception e) {
				String message = "Exception in invokeCDCWebService :" + e.getMessage() + ", for service :"
						+ serviceName;
				LogRouter.error("McCDCObjectImpl", message);
				throw new CdcException(message, message);
			}
		}
		String message = String.format("HTTP failed for service '%s'.", serviceName);
		LogRouter.error("McCDCObjectImpl", message);
		throw new CdcException(message, message);
	}

	/**
	 * This method is used to check if the given service is allowed
	 * @param serviceName service name
	 * @return true/false
	 */
	private boolean isServiceAllowed(String serviceName) {
		// Excluded names are compared ignoring case; an empty name is rejected as well.
		String strCDCServiceType = "CDC_";
		ArrayList<String> excludedFromGetDataApi = new ArrayList<String>();

		excludedFromGetDataApi.add(strCDCServiceType + "DiscoveredDevice");
		excludedFromGetDataApi.add(strCDCServiceType + "UpdateDevice");

		if (!serviceName.isEmpty()) {
			for (String svcName : excludedFromGetDataApi) {
				if (serviceName.compareToIgnoreCase(svcName) == 0) {
					LogRouter.error("McCDCObjectImpl",
							"This service is not allowed for getdata and setdata : " + serviceName);
					return false;
				}
			}
		} else {
			LogRouter
					.error("McCDCObjectImpl", "serviceName is empty");
			return false;
		}
		return true;
	}

	/**
	 * This method returns the discovered urls of a service
	 * @param serviceName service name
	 * @return ArrayList
	 * @throws CdcException
	 */
	private ArrayList<String> getServiceUrls(String serviceName) throws CdcException {
		ArrayList<String> serviceUrls = null;
		HashMap<String, ArrayList<String>> discoveredServices = discoverServices(CSP_APPLICATION_ID);
		if (discoveredServices.containsKey(serviceName)) {
			serviceUrls = discoveredServices.get(serviceName);
		} else {
			LogRouter.debug("McCDCObjectImpl", serviceName + " is not a CDC service");
			serviceUrls = new ArrayList<String>();
		}
		return serviceUrls;
	}

	/**
	 * This method is used to get the Data
	 * @param appId appId
	 * @param serviceName service name
	 * @return cached data or empty string
	 * @throws CdcException
	 */
	public String getData(final String appId, final String serviceName) throws CdcException {
		String cachedData = "";

		// Excluded or empty service names throw before the store is touched.
		if (isServiceAllowed(serviceName) == false) {
			String message = String.format(
					"appid '%s' service '%s' is not cached data, not accessible using GetData().", appId, serviceName);
			CloudEventLogger.getInstance(context).logException("McCDCObjectImpl", message);
			throw new CdcException(message, message);
		}

		// When load finds no row, the store keeps its defaults, ttl 0 and not protected, which the
		// checks below then use.
		CdcStore store = new CdcStore(context);
		if (store.load(appId, serviceName) == true) {
			LogRouter.debug("McCDCObjectImpl",
					String.format("found cached data for appid '%s' and service '%s'.", appId, serviceName));
			cachedData = store.getData();
		} else {
			LogRouter.debug("McCDCObjectImpl",
					String.format("no cached data for appid '%s' and service '%s'.", appId, serviceName));
		}

		// Protected records, written by initialize, need both accountid and subrefid with
		// non-empty values in their init params.
		if (store.isProtected()) {
			if (!hasRequiredKeys(store.getInitParams(), new String[] {"accountid","subrefid"})) {
				String message = String.format("missing accountid for '%s' and service '%s'", appId,serviceName);
				CloudEventLogger.getInstance(context).logException(
						"McCDCObjectImpl", message);
				throw new CdcException(message, message);
			}
		}

		// The cached value is returned without waiting; a stale result only queues a refresh whose
		// outcome arrives through the subscribed callback.
		boolean dataStale = isTtlExpired(serviceName, store.getTtl());
		if (dataStale) {
			Runnable getDataTask = new Runnable() {
				@Override
				public void run() {
					fetchDataAsync(appId, serviceName);
				}
			};
			executor.execute(getDataTask);
		}

		// With no cached record cachedData is empty; setStatus then fails to parse it, logs, and
		// the empty string is returned unchanged.
		CdcWsResponse response = new CdcWsResponse(context, cachedData);
		response.setStatus(dataStale ? DataStatus.DATA_STATUS_STALE.toString() : DataStatus.DATA_STATUS_FRESH
				.toString());

		return response.getJson();
	}

	/**
	 * This method is used to shutdown the threads that fetches data such that the object can be GC'ed
	 */
	public void shutdown() {
		// Tasks already queued still run after shutdown; only new submissions are refused.
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
		instance = null;
	}

	/**
	 * This method initializes Cdc Store
	 * @param data data
	 * @return true/false
	 * @throws CdcException
	 */
	public boolean initialize(String data) throws CdcException {
		// An invalid or missing app id throws here, before any discovery or store writes.
		String appId = extractAppId(data);

		LogRouter.debug("McCDCObjectImpl", "successfully read app_id= " + appId);
		HashMap<String, ArrayList<String>> discoveredServices = discoverServices(CSP_APPLICATION_ID);

		for (String key : discoveredServices.keySet()) {
			CdcStore store = new CdcStore(context);
			long iTtl = 30;

			// The load result is ignored; any existing cached data stays in the store fields and
			// is written back with the new settings.
			store.load(appId, key);
			store.setAction(ActionType.ACTION_TYPE_REFRESH.toString());
			iTtl = getServiceTtl(key);
			store.setTtl(iTtl);
			// Placeholder refresh interval until a fetch replaces it with the reply's ttl.
			store.setRefreshInterval(30);
			store.setInitParams(data);
			// Protection blocks setData on these records, enables the key check in getData and
			// allows expireTtl.
			store.setProtected(true);
			store.store(appId, key);
			// Clearing the fetch time makes the next getData for this service refresh with the new
			// init params.
			lastFetchTimes.remove(key);
			LogRouter.debug("McCDCObjectImpl",
					"Successfully saved init_data for service :" + key);
		}
		// Returns true once every discovered service is processed, even if a store write failed.
		return true;
	}

	/**
	 * This method is used to subscribe for notifications.
	 * 
	 * @param appId
	 *            Unique application id
	 * @param serviceName
	 *            Unique service name
	 * @param callback
	 *            callback
	 * @return boolean
	 */
	public boolean subscribe(String appId, String serviceName, String callback) {
		// Any earlier callback for the same key is dropped first; subscribing again replaces it.
		unsubscribe(appId, serviceName);
		callbacks.put(appId + serviceName, callback);

		return true;
	}

	/**
	 * This method is used to set or delete Data
	 * @param appId appId
	 * @param serviceName serviceName
	 * @param dataModel dataModel
	 * @param initData initData
	 * @param refreshInterval refreshInterval
	 * @param actionType actionType
	 * @return true/false
	 * @throws CdcException 
	 */
	public boolean setData(String appId, String serviceName, String dataModel, String initData, int refreshInterval,
			String actionType) throws CdcException {
		boolean retValue = false;
		LogRouter
				.debug("McCDCObjectImpl",
						String.format("appid='%s', service='%s', refresh_interval=%d, action_type='%s'", appId,
								serviceName, refreshInterval, actionType));

		CdcStore store = new CdcStore(context);
		boolean dataExists = store.load(appId, serviceName);
		// An existing protected record can't be changed or deleted through setData.
		if (dataExists && store.isProtected()) {
			String message = String.format("ignoring SetData(). '%s' is protected service.", serviceName);
			CloudEventLogger.getInstance(context).logException("McCDCObjectImpl", message);
			throw new CdcException(message, message);
		}

		// Action names are compared case-sensitively with the enum's string form.
		if (actionType.compareTo(ActionType.ACTION_TYPE_REFRESH.toString()) == 0) {
			store.setAction(actionType);
			store.setData(dataModel);
			store.setInitParams(initData);
			store.setRefreshInterval(refreshInterval);
			// Records written here are unprotected, so getData skips the key check and expireTtl
			// refuses them.
			store.setProtected(false);
			retValue = store.store(appId, serviceName);
		} else if (actionType.compareTo(ActionType.ACTION_TYPE_DELETE.toString()) == 0) {
			// Deleting needs an existing record; the return value is whether the delete affected
			// any rows.
			if (!dataExists) {
				String message = String.format(
						"attempt to delete non-existent record. appid=%s, service=%s", appId, serviceName);
				LogRouter.error("McCDCObjectImpl", message);
				throw new CdcException(message, message);
			}
			retValue = store.delete(appId, serviceName);
		} else {
			String message = String.format(
					"attempt to delete non-existent record. appid=%s, service=%s", appId, serviceName);
			CloudEventLogger.getInstance(context).logException("McCDCObjectImpl", message);
			throw new CdcException(message, message);
		}

		return retValue;
	}

	/**
	 * This method is used to unsubscribe
	 * @param appId
	 *            Unique application id
	 * @param serviceName
	 *            Unique service name.
	 * @return boolean
	 */
	public boolean unsubscribe(String appId, String serviceName) {
		String callbackKey = appId + serviceName;
		// Removing a missing key is harmless; the method returns true in every case.
		if (callbacks.containsKey(callbackKey)) {
			callbacks.remove(callbackKey);
		}

		return true;
	}

	/**
	 * This method is used to expire the Ttl value
	 * @param appId appId
	 * @param serviceName serviceName
	 * @return true if the ttl was expired
	 * @throws CdcException
	 */
	public boolean expireTtl(String appId, String serviceName) throws CdcException {
		boolean bExpired = false;
		if (isServiceAllowed(serviceName) == false) {
			String message = String.format(
					"appid '%s' service '%s' is not cached data, can't reset ttl.", appId, serviceName);
			CloudEventLogger.getInstance(context).logException("McCDCObjectImpl", message);
			throw new CdcException(message, message);
		}

		// Looked up by service name only, matching how fetch times are recorded.
		Long dateValueInMs = lastFetchTimes.get(serviceName);

		// A service never fetched returns false without checking the store.
		if (dateValueInMs == null) {
			LogRouter
					.debug("McCDCObjectImpl",
									String.format(
											"attempt to expire TTL for service '%s' which never executed.",
											serviceName));
		} else {
			CdcStore store = new CdcStore(context);

			if (!store.load(appId, serviceName)) {
				String message = String.format(
						"ignoring attempt to reset ttl for non-existent service appid '%s' service '%s'", appId,
						serviceName);
				LogRouter.error("McCDCObjectImpl", message);
				throw new CdcException(message, message);
			}
			// Only protected records, those written by initialize, may have their TTL reset.
			if (!store.isProtected()) {
				String message = String.format(
						"ignoring attempt to reset ttl for non-protected service appid '%s' service '%s'", appId,
						serviceName);
				LogRouter.error("McCDCObjectImpl", message);
				throw new CdcException(message, message);
			}

			// Computed as seconds elapsed since the last fetch; used only in the log line.
			long iTimeRemaining = AppUtils.getCurrentTimeInSeconds() - dateValueInMs;
			// With the entry gone, the next getData for this service, for any app id, counts as
			// stale and queues a fetch.
			lastFetchTimes.remove(serviceName);
			bExpired = true;
			LogRouter
					.debug("McCDCObjectImpl",
							String.format(
									"successfully expired appid '%s' service '%s'; time remaining was %d seconds.",
									appId, serviceName, iTimeRemaining));
		}

		return bExpired;
	}

}
