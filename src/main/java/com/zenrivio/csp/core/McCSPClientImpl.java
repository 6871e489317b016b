/*
 * Provides a single entry point that holds a static Android Context and passes each public call to
 * a helper built or fetched with that context: the cache client, the stores, the discovery client
 * and the messaging senders. Most methods return the helper's boolean or string unchanged.
 * InitializeCore loads the provider for a fixed app id before it starts the scheduler, and
 * UnInitializeCore stops the scheduler and then resets the database. Static methods that use
 * mContext depend on getInstance having run first, because only the constructor assigns it.
 */
package com.zenrivio.csp.core;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.common.NetworkType;
import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.database.DBUtils;
import com.zenrivio.csp.common.env.EnvStore;
import com.zenrivio.csp.common.instrumentation.InstruStore;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.analytics.ReportEventClient;
import com.zenrivio.csp.core.cache.CdcClient;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceCallbackStore;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.core.device.EnrollmentDataSerializer;
import com.zenrivio.csp.core.device.EnrollmentDataStore;
import com.zenrivio.csp.core.device.EnrollmentDataUploadTask;
import com.zenrivio.csp.core.device.NetworkInfo2;
import com.zenrivio.csp.core.device.NetworkStore;
import com.zenrivio.csp.core.discovery.AppIdStore;
import com.zenrivio.csp.core.discovery.AppInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryResponse;
import com.zenrivio.csp.core.messaging.AppRegistrationStore;
import com.zenrivio.csp.core.messaging.ChannelKeyFetcher;
import com.zenrivio.csp.core.messaging.ChannelKeyStore;
import com.zenrivio.csp.core.messaging.CommandMessageSender;
import com.zenrivio.csp.core.messaging.RegistrationRequest;
import com.zenrivio.csp.core.messaging.UpdateChannelInfoSender;
import com.zenrivio.csp.core.messaging.UpdateMessageSender;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.util.CollectionUtils;
import com.zenrivio.csp.util.GCMUtils;

import java.util.ArrayList;
import java.util.Map;

public class McCSPClientImpl {

    private static final String TAG = "McCSPClientImpl";
    /**
     * Both fields are static. The context from the first getInstance call is kept, and later calls
     * with a different context return the existing instance without replacing it.
     */
    private static McCSPClientImpl instance = null;
    private static Context mContext = null;

    private McCSPClientImpl(Context context) {
        mContext = context;
    }

    public static McCSPClientImpl getInstance(Context context) {
        if (instance == null) {
            instance = new McCSPClientImpl(context);
        }

        return instance;
    }

    /**
     * Fetches the CdcClient singleton on each call and lets its CdcException propagate to the
     * caller.
     */
    public String GetData(String app_id, String key) throws CdcException {
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.getData(app_id, key);
    }

    public boolean Initialize(String app_id) throws CdcException {
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.initialize(app_id);
    }

    /**
     * Returns false when no context is set or when the fixed app id's provider fails to load. The
     * scheduler starts only after the provider is loaded and cached.
     */
    public boolean InitializeCore() {
        boolean retval = false;
        if(mContext != null) {
            AppInfoProvider ai = AppInfoProvider.getInstance(mContext,
                    "<csp-app-id>");

            if (ai == null) {
                LogRouter.error(TAG,
                        "Failed to instantiate static data for CSP App Id");
            } else {
                retval = SchedulerController.getInstance(mContext).start();
            }
        }
        return retval;
    }

    /**
     * Stops the scheduled tasks before resetting the database. It uses the static context, so it
     * relies on an earlier getInstance call.
     */
    public static void UnInitializeCore(){
        /* Stop the scheduled tasks */
        SchedulerController.getInstance(mContext).stop();
        /* Reset the Database */
        CspDatabase cspDatabase = new CspDatabase();
        cspDatabase.resetDatabase(mContext);
    }

    public boolean ReportClientEvent(String jsonStr) {
        ReportEventClient reportEventClient = new ReportEventClient(mContext);
        return reportEventClient.reportEvent(jsonStr);
    }

    public boolean Subscribe(String app_id, String app_intent, String service_list){
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.subscribe(app_id, app_intent, service_list);
    }
    public static String GetDBQueries() {
        return null;
    }
    public boolean SetData(String app_id, String key, String value, String type,
                                int ttl, String token) throws CdcException {
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.setData(app_id, key, value,type,ttl,token);
    }

    public boolean Unsubscribe(String app_id, String service_list){
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.unsubscribe(app_id, service_list);
    }

    public boolean ResetTTLForService(String app_id, String service_name) throws CdcException {
        CdcClient cdcClient = CdcClient.getInstance(mContext);
        return cdcClient.expireTtl(app_id,service_name);
    }


    public static String GetDiscoveredDevices(String app_id, String app_secret, String app_token) {
        return null;
    }
    public static boolean IsLogEnabled() {return false;}

    public static void SetLogEnabled(boolean enable) {}

    /**
     * Timings are stored only when CspConfig.debugEnabled is set. Otherwise the call does nothing.
     */
    public static void LogApiInstru(String szApiName, String szExecTime) {
        if (CspConfig.debugEnabled) {

            InstruStore instuStore = new InstruStore(mContext);
            instuStore.storeTiming(szApiName, szExecTime);
        }
    }

    public static boolean StartDiscovery (String szTag ) {
        return false;
    }

    public static boolean StopDiscovery ( String szTag ) {
        return false;
    }


    public boolean SetEnvironment(String env) {
        EnvStore envStore = new EnvStore(mContext);
        return envStore.setEnvironment(env);
    }

    /**
     * Builds the key from the given parts using the same NetworkInfo2.toKey form that EnrollSelf
     * uses to look networks up in NetworkStore.
     */
    public static String GetNetworkId(NetworkType netType, String network_id, String gw_mac, String router_mac, String ssid) {
        NetworkInfo2 ni = new NetworkInfo2();
        ni.setGatewayMac(gw_mac);
        ni.setNetworkId(network_id);
        ni.setRouterMac(router_mac);
        ni.setSsid(ssid);
        ni.setType(netType);

        return ni.toKey();
    }

    /**
     * Rejects an UNKNOWN network type. Treats a network whose key is already in NetworkStore as
     * enrolled. Otherwise it obtains a device identity and saves the network only when that
     * identity has a non-empty client id.
     */
    public boolean EnrollSelf(NetworkInfo2 nwInfo) {
        boolean retVal = false;

        // Input Validation
        if (nwInfo.getType().getValue() == NetworkType.UNKNOWN.getValue()) {
            LogRouter.debug(TAG, "invalid network type passed ");
        } else {
            NetworkStore nws = new NetworkStore(mContext);
            String networkId = nwInfo.toKey();
            if (nws.getNetworks().containsKey(networkId)) {
                LogRouter.debug(TAG,
                        String.format("Already enrolled for this network %s", networkId));
                retVal = true;
            } else {
                // trigger enrollment on provided network id.
                CspSessionProvider act = new CspSessionProvider(mContext);
                // getDeviceIdentity is called with true here, while GetClientID calls the
                // no-argument form.
                DeviceIdentity device_identity = act.getDeviceIdentity(true);
                if (device_identity != null
                        && device_identity.getClientId() != null
                        && !device_identity.getClientId().isEmpty()) {
                    LogRouter.debug(TAG, "enroll is successfull.Updating network store");
                    nws.saveNetwork(nwInfo);
                } else {
                    LogRouter.debug(TAG, "failed enrolling device");
                }
            }
        }
        return retVal;
    }

    /**
     * The event is passed on only when a CSPClientService instance exists. Otherwise it is only
     * logged.
     */
    public static void OnDeviceIdChange(String appIntent, String szNewDeviceId) {
        String szMsg = "OnDeviceIdChange intent filter: " + appIntent
                + ", new device id : " + szNewDeviceId;

        LogRouter.verbose(TAG, szMsg );

        CSPClientService serviceInstance = CSPClientService.getInstance();
        if(serviceInstance != null) {
            serviceInstance.OnDeviceIdChange(appIntent, szNewDeviceId);
        }
    }

    /**
     * Registers with GCM using the given channel key and the static context.
     */
    public static void OnChannels(String szChannelKey) {
        GCMUtils cspGcmUtils = new GCMUtils();
        LogRouter.verbose(TAG, "OnChannels channel key" );
        cspGcmUtils.registerGcm(szChannelKey, mContext);
    }

    public static void OnUpdateDataCB(String szAppId, String szKey) {
        CSPClientService serviceInstance = CSPClientService.getInstance();
        if(serviceInstance != null) {
            serviceInstance.OnUpdateDataCB(szAppId, szKey);
        }
    }

    /**
     * Parses the app info JSON and throws if parsing fails. It then stores a non-empty device id
     * callback and detects a first install. After that it fetches the app's device id, runs
     * service discovery and returns the response JSON. Every failure after parsing that is not a
     * store write throws CspGeneralException.
     */
    public String GetAppInfo(String szAppinfo) throws CspGeneralException {
        AppInfo appinfo = new AppInfo();

        if (!appinfo.load2(szAppinfo)) {
            String msg = "AppInfo Seriliazer failed";
            throw new CspGeneralException(msg, msg + " for JSON :" + szAppinfo);
        }

        if (appinfo.getDeviceIdCallback().length() > 0) {
            // Store device_id_callback.
            DeviceCallbackStore callback_store = new DeviceCallbackStore(mContext);
            callback_store.storeCallback(appinfo.getAppId(), appinfo.getDeviceIdCallback());
        }
		
		boolean bNewAppInstalled = false;

		AppIdStore appIdStore = new AppIdStore(mContext);
		String savedState = appIdStore.getState(appinfo.getAppId());

        // Any saved state other than "1", such as "" or "0", counts as a new install. The state is
        // then saved as "1" so the next call sees an existing install. A failed save is only
        // logged, so the next call treats the app as new again.
        if (savedState.compareTo("1") != 0) {
			bNewAppInstalled = true;
		}

		if(bNewAppInstalled) {
			if (!(appIdStore.saveState(appinfo.getAppId(), "1"))) {
				String msg;
				msg = "CMcAppIdStore::Store failed during installation of " + appinfo.getAppId();
				LogRouter.error("McCSPClientImpl", msg);
			}
		}

        // Get the app specific device id.
        CspSessionProvider act = new CspSessionProvider(mContext);
        // The first-install flag computed above is passed along with the app id, and a null or
        // empty device id ends the call with an exception.
        String deviceId = act.getDeviceId(appinfo.getAppId(), bNewAppInstalled);

        if (deviceId == null || deviceId.isEmpty()) {
            String msg = "Device Id is null or empty";
            throw new CspGeneralException(msg, msg);
        }

        // Invoke Discovery Service to get response.
        ServiceDiscoveryClient discClient = new ServiceDiscoveryClient(mContext);
        ServiceDiscoveryResponse serviceDiscoveryResponse = discClient.getDiscoveryResponse(appinfo);
        if (serviceDiscoveryResponse == null) {
            String msg = "ServiceDiscovery for PP failed";
            throw new CspGeneralException(msg, msg);
        } else {
            // The regex "\\\\" matches one backslash, so every backslash is removed: for example
            // {\"a\":1} becomes {"a":1}.
            String serviceDiscoveryResponseStr = serviceDiscoveryResponse.toJson();
            // remove \ symbol from the returned string.
            return serviceDiscoveryResponseStr.replaceAll("\\\\", "");
        }
    }

    /**
     * Returns "" when no identity is available. Otherwise it returns the identity's client id as
     * stored.
     */
    public String GetClientID() {
        CspSessionProvider act = new CspSessionProvider(mContext);
        DeviceIdentity id = act.getDeviceIdentity();
        return  (id != null) ? id.getClientId(): "";
    }

    /**
     * Uses the first app id in the order getAppIds returns. Returns null when no app is
     * registered.
     */
    public String GetIntent() {
        AppRegistrationStore registrationStore = new AppRegistrationStore(mContext);
        ArrayList<String> appIds = registrationStore.getAppIds();
        String retval = null;

        if(appIds.isEmpty()) {
            LogRouter.error(TAG, "GetIntent(): 0 apps registered");
        } else {
            retval = registrationStore.getIntentFilter(appIds.get(0));
        }

        return retval;
    }

    /**
     * Accepts an app id of 1 to 64 characters and data that EnrollmentDataSerializer can load. The
     * new data replaces the cached data when is_delta is true or nothing is cached. Merging
     * happens only when is_delta is false and cached data exists.
     */
    public boolean SetEnrollmentData(final String app_id, final String data,
                                     final boolean is_delta) {
        boolean retVal = false;
        if(!app_id.isEmpty() && app_id.length() <= 64) {
            EnrollmentDataSerializer newEnrData = new EnrollmentDataSerializer();
            if(!newEnrData.load(data)){
                LogRouter.error(TAG,"Failed to load enrollment data passed to SetEnrollmentData");
            } else {
                EnrollmentDataStore enrDataStore = new EnrollmentDataStore(mContext);
                String oldEnrData = enrDataStore.getEnrollmentData(app_id);
                if (is_delta || (oldEnrData == null || oldEnrData.isEmpty())) {
                    enrDataStore.deleteEnrollmentData(app_id);
                    LogRouter.debug(TAG, String.format(
                            "New enrollmentData is being stored in cache for APPId = '%s'", app_id));
                    enrDataStore.storeEnrollmentData(app_id, newEnrData.serialize());
                    // When nothing was cached before, the upload task's override frequency is set
                    // to 0 and the scheduled task manager is resumed.
                    if (oldEnrData == null || oldEnrData.isEmpty()) {
                        EnrollmentDataUploadTask.setOverrideFrequency(0L);
                        Intent intent = new Intent(mContext, CspScheduledTaskManager.class);
                        CspScheduledTaskManager.getInstance().resume(mContext, intent);
                    }
                    retVal = true;
                } else {
                    EnrollmentDataSerializer oldData = new EnrollmentDataSerializer();
                    if (!oldData.load(oldEnrData)) {
                        LogRouter.error(TAG, "Failed to load enrollment data cached in DB");
                    } else {
                        // The top-level maps and the user-info maps are merged separately into the
                        // old serializer. Which side wins on a duplicate key is decided by
                        // CollectionUtils.mergeMaps.
                        Map<String, String> string_data = CollectionUtils.
                                mergeMaps(newEnrData.getData(), oldData.getData());
                        oldData.setData(string_data);
                        Map<String, Map<String,String>> user_info_data = CollectionUtils.
                                mergeMaps(newEnrData.getUserInfo().getData(),
                                        oldData.getUserInfo().getData());
                        oldData.getUserInfo().setData(user_info_data);
                        // The old record is deleted before the merged one is stored, and true is
                        // returned only when that store succeeds.
                        enrDataStore.deleteEnrollmentData(app_id);
                        LogRouter.debug(TAG, String.format(
                                "Existing enrollmentData for APPId = '%s' is updated in cache", app_id));
                        if(enrDataStore.storeEnrollmentData(app_id, oldData.serialize())){
                            retVal = true;
                        }
                    }
                }
            }
        }
        return  retVal;
    }

    /**
     * Takes a non-empty registration JSON, parses it and stores the registration. A channel key is
     * requested only when the trimmed channel name is exactly "GCM". For any other name the
     * registration stays stored but the method returns false.
     */
    public boolean RegisterMessaging(String regInfo) {
        boolean retVal = false;
        if (regInfo.isEmpty()) {
            LogRouter.verbose(TAG, "regInfo empty");
        } else {
            RegistrationRequest registrationRequest = new RegistrationRequest();

            if (!registrationRequest.fromJson(regInfo)) {
                LogRouter.error(TAG, "CspegistrationRequest:loadJSON() Failed.");
            } else {
                AppRegistrationStore appRegistrationStore = new AppRegistrationStore(mContext);
                if (!appRegistrationStore.register(registrationRequest)) {
                    LogRouter.error(TAG, "CspRegistrationStore:store() Failed.");
                } else {
                    final String channel_name = registrationRequest.getChannels();
                    if (!channel_name.trim().equals("GCM")) {
                        LogRouter.verbose(TAG, "registerMessaging(): unknown channelName= " + channel_name.trim());
                    } else {
                        // fetch messaging channel keys
                        ChannelKeyFetcher channelKeyFetcher = new ChannelKeyFetcher(mContext);
                        boolean ret = channelKeyFetcher.requestKey(registrationRequest.getAppId());
                        if (ret) {
                            retVal = true;
                        } else {
                            LogRouter.error(TAG, "Failed to get channel keys for app_id: " + registrationRequest.getAppId());
                        }
                    }
                }
            }
        }
        return retVal;
    }

    public boolean UnregisterMessaging(String appId) {
        boolean retVal = false;

        // App ids must be 1 to 50 characters here, a narrower limit than the 64 allowed in
        // SetEnrollmentData.
        if (appId.isEmpty() || appId.length() > 50) {
            LogRouter.verbose(TAG, "app id is invalid");
        } else {
            ChannelKeyStore channelKeyStore = new ChannelKeyStore(mContext);
            // The result of deleting the channel details is only logged. The return value depends
            // only on whether unregister succeeds.
            if (channelKeyStore.deleteChannelDetails(appId)) {
                LogRouter.verbose(TAG, "CspChannelKeyStore::delete() succeeded, appid= " + appId);
            } else {
                LogRouter.verbose(TAG, "CMspChannelKeyStore::delete() failed, appid= " + appId);
            }

            AppRegistrationStore appRegistrationStore = new AppRegistrationStore(mContext);
            if (appRegistrationStore.unregister(appId)) {
                LogRouter.verbose(TAG, "unregistering app" + appId + " from messaging.");
                retVal = true;
            }
        }
        return retVal;
    }

    public boolean UpdateMessagingEvent(String szEvent, boolean bRegister) {
        boolean retVal;
        // An empty event is rejected without building a sender.
        if(szEvent.isEmpty()) {
            LogRouter.error(TAG, "szEvent: empty.");
            retVal = false;
        } else {
            UpdateMessageSender updMsgSender = new UpdateMessageSender(mContext);
            retVal = updMsgSender.sendUpdate(szEvent, bRegister);
        }
        return retVal;
    }

    public boolean SendMessagingEvent(String jsonMsg) {
        CommandMessageSender commandMessageSender = new CommandMessageSender(mContext);
        return commandMessageSender.sendMessage(jsonMsg);
    }

    /**
     * The channel name is fixed as "GCM", the only name RegisterMessaging fetches keys for.
     */
    public boolean UpdateChannelInfo(String channelKey) {
        UpdateChannelInfoSender updChanInfoSender = new UpdateChannelInfoSender(mContext);
        return updChanInfoSender.sendUpdate("GCM", channelKey);
    }

    /**
     * Passes the context and the database name to DBUtils.mergeDb and returns its result.
     */
    public boolean UpgradeDB(String szDBName) {
        return DBUtils.mergeDb(mContext, szDBName);
    }
}
