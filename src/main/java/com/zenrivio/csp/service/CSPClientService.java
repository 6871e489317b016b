/*
 * Runs as an Android service that implements both CdcApi and CspClientApi, and on creation stores
 * itself in a static field that CspServiceLocator polls for. Most public calls follow one pattern:
 * check the arguments, make sure CspRuntimeFlags are initialized against the shared static
 * context, pass the call to the McCSPClientImpl singleton, and for some calls record the elapsed
 * milliseconds through LogApiInstru. OnDeviceIdChange and OnUpdateDataCB deliver results back to
 * apps as local broadcasts. onDestroy clears the static instance and shuts down the core and the
 * CdcClient cache.
 */
package com.zenrivio.csp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenrivio.csp.common.SecurityToken;
import com.zenrivio.csp.common.token.CspTokenRequest;
import com.zenrivio.csp.common.token.TokenParser;
import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.cache.CdcClient;
import com.zenrivio.csp.sdk.CdcApi;
import com.zenrivio.csp.sdk.CdcException;
import com.zenrivio.csp.sdk.CspClientApi;
import com.zenrivio.csp.util.AppUtils;
import com.zenrivio.csp.util.CspRuntimeFlags;
import com.zenrivio.csp.util.GCMUtils;
import com.zenrivio.csp.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible , Service to enable interaction of the MCCSP App with Core CSP client interface
 * 
 * This class will contain interface into the Core CSP SDK
 */
public class CSPClientService extends Service implements CdcApi,CspClientApi  {
	/**
	 * Null until onCreate has run and again after onDestroy, so a null from getInstance means the
	 * service is not currently usable.
	 */
	private static CSPClientService instance = null;
	/**
	 * Set once, from the application context, on first creation; UnInitializeCore does not reset
	 * it. Every call below passes it to McCSPClientImpl and CspRuntimeFlags.
	 */
	public  static  Context mContext = null;
	private static final String TAG = "CSPClientService"; 
	/**
	 * Key read from the registration JSON in registerMessaging so that the app can be unregistered
	 * when registration fails.
	 */
	private static final String JSON_APP_ID_KEY           = "appid";
	private static final String TOKEN_RETRIEVAL_FAIL_MESSAGE = "No Tokens Retrieved";
	private static final String NETWORK_UNAVAILABLE_MESSAGE = "Network Not Available";
	
	/**
	 * Used only by unregisterMessaging, which drops the GCM token before the core unregisters the
	 * app.
	 */
	private GCMUtils gcm;
	
	public CSPClientService() {
		super();
		gcm = new GCMUtils();
	}
	
	/**
	 * @brief Initialize the core csp client resources
	 * @return true if API call is successful, else returns false.
	 */
	private boolean InitializeCore()
	{
		LogRouter.verbose(TAG, "Initialize()");
		
		boolean ret = true;
		
		// Uses the application context rather than this service, so the shared static field keeps
		// a context whose lifetime does not depend on this service object.
		if (null == mContext) {
			mContext = this.getApplicationContext();
		}
		
		ret = CspRuntimeFlags.initialize(mContext);
				
		// Assigned only after flag initialization and whatever its result, so the locator's wait
		// ends only once the flags have been set up.
		instance = this;
		
		return ret;
	}
	
	public static CSPClientService getInstance() {
		return instance;
	}
	
	/**
	 * Sends the device id as extra "deviceid" on a local broadcast whose action is FilterString.
	 * It returns false only for a null or empty argument; if the broadcast finds no receiver, that
	 * is only logged and the method still returns true.
	 */
	public boolean OnDeviceIdChange(String FilterString, String DeviceId){
		boolean retVal=true;
		
		if(FilterString == null || FilterString.isEmpty() || 
				DeviceId == null || DeviceId.isEmpty()) {
			LogRouter.error(TAG,"OnDeviceIdChange fails - invalid argument");
			retVal=false;
		} else {
			// call api from MCCSPClient SDK
			Intent intent = new Intent(FilterString);
		    intent.putExtra("deviceid", DeviceId);		    
		    if(LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
		    	LogRouter.verbose(TAG,"Sending new device id to Client");
		    } else {
		    	LogRouter.error(TAG,"Could not send new device id");
		    }
		}			
				
		return retVal;
	}
	
	/**
	 * Same broadcast pattern with extra "data". DataBuffer may be empty, and only null is
	 * rejected.
	 */
	public boolean OnUpdateDataCB(String FilterString, String DataBuffer){
		boolean retVal = true;
		
		if(FilterString == null || FilterString.isEmpty() ||
				DataBuffer == null) {
			LogRouter.error(TAG,"OnUpdateDataCB fails - invalid argument");
			retVal=false;
		} else {
			// call api from MCCSPClient SDK
			Intent intent = new Intent(FilterString);
		    intent.putExtra("data", DataBuffer);
		    
		    if(LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
		    	LogRouter.verbose(TAG,"Sending data to Client");
		    } else {
		    	LogRouter.error(TAG,"Could not send data");
		    }
		}
		return retVal;
	}
	
	/**
	 * @brief UnInitialize the core csp client resources
	 */
	public void UnInitializeCore()
	{
		// Cleared first, so the locator cannot hand out a service whose core is being shut down.
		instance = null;
		McCSPClientImpl.UnInitializeCore();
		CdcClient.getInstance(mContext).shutdown();
	}

	/**
	 * A null appId returns null with no timing logged. If the core returns null or empty and the
	 * network is down, the caller gets NETWORK_UNAVAILABLE_MESSAGE instead; with the network up,
	 * the null or empty value passes through.
	 */
	@Override
	public String getAppInfo (String appId)
	{
		long t1= System.currentTimeMillis();
		
		LogRouter.verbose(TAG, "getAppInfo inputQuery: " + appId);
		
		if (appId == null)
		{
			return null;
		}

		if (!CspRuntimeFlags.isInitialized(mContext))
		{
			CspRuntimeFlags.initialize(mContext);
		}
		
		String appInfo = "";
		try
		{ 
			appInfo = McCSPClientImpl.getInstance(mContext).GetAppInfo(appId); 
			
			// Equivalent to "null or empty".
			if (((appInfo != null) && (appInfo.length() == 0)) ||
					(appInfo == null)) {
				// Without a context the network check is skipped, so the caller gets the core's
				// null or empty result unchanged.
				if (mContext != null) {
					if (!NetworkUtils.isNetworkAvailable(mContext)) {
						appInfo = NETWORK_UNAVAILABLE_MESSAGE;
					}
				}
			}
			
		}catch(Exception ex)
		{
			// If GetAppInfo throws, appInfo keeps its initial empty string.
			LogRouter.error(TAG, "Exception in GetAppInfo : " + ex.getMessage());
		}
		
		McCSPClientImpl.LogApiInstru("getAppInfo_android", String.valueOf(System.currentTimeMillis() - t1));
		
		return (appInfo);
	}

	/**
	 * Returns "" when either argument is null or the core throws; otherwise it returns the core's
	 * result unchanged.
	 */
	@Override
	public String getData(String appId, String serviceName) {
		String data = "";
		if (appId != null && serviceName != null) {
			LogRouter.verbose(TAG, "getData inputQuery: App Id:" 
					+ appId + ", Service Name:" + serviceName);
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}

			try {
				data = McCSPClientImpl.getInstance(mContext).GetData(appId, serviceName);

			} catch (Exception e) {
				LogRouter.error(TAG, "Exception in getData :" + e.getMessage());
			}
		}
		return data;
	}

	/**
	 * Unlike the other calls, this does not initialize CspRuntimeFlags first. Only CdcException is
	 * caught, so any other exception from the core reaches the caller.
	 */
	@Override
	public boolean initialize(String jsonInitParams) {
		boolean retVal = false;
		if (jsonInitParams != null) {
			LogRouter.verbose(TAG, "Json Input:" + jsonInitParams);
			try {
				retVal = McCSPClientImpl.getInstance(mContext).Initialize(jsonInitParams);
			} catch (CdcException e) {
				LogRouter.error(TAG, "Exception in initialize" + e.getMessage());
			}
		}
		return retVal;
	}

	@Override
	public boolean setData(String appId, String serviceName, String data,
			String jSonInitParams, int ttl, String actionType) {
		boolean retVal = false;
		// Every string must be non-null, and appId, serviceName and actionType must also be
		// non-empty, with ttl > 0. data and jSonInitParams may be empty. Example: ttl = 0 returns
		// false without calling the core.
		if (appId != null && serviceName != null && data != null && jSonInitParams != null && actionType != null) {
			if (!appId.isEmpty() && !serviceName.isEmpty() && !actionType.isEmpty() && ttl > 0) {
				LogRouter.verbose(TAG, "setData input: App Id:" + appId
						+ ",Service Name:" + serviceName + ", Value:" + data
						+ ", initParams:" + jSonInitParams + ",TTL:" + ttl+ "Action Type" + actionType);

				if (!CspRuntimeFlags.isInitialized(mContext)) {
					CspRuntimeFlags.initialize(mContext);
				}
				try {
					retVal = McCSPClientImpl.getInstance(mContext).SetData(appId,
							serviceName, data, jSonInitParams, ttl, actionType);
				} catch (Exception e) {
					LogRouter.error(TAG, "Exception in setData :"
							+ e.getMessage());
				}
			}
		}
		return retVal;
	}
	
	@Override
	public boolean resetTTLForService (String appId, String svcName)
	{
		boolean success = false;
		// Both ids must be non-null and non-empty, or the call returns false without reaching the
		// core.
		if (appId != null && svcName != null ) {
			if (!appId.isEmpty() && !svcName.isEmpty()) {
				LogRouter.verbose(TAG, "reset ttl input values: App Id:" + appId + ", Service Name:" + svcName);

				if (!CspRuntimeFlags.isInitialized(mContext)) {
					CspRuntimeFlags.initialize(mContext);
				}
				try {
					success = McCSPClientImpl.getInstance(mContext).ResetTTLForService(appId, svcName);
				} catch (Exception e) {
					LogRouter.error(TAG, "Exception in resetTTL :"+ e.getMessage());
				}
			}
		}
		return success;
	}
	
	/**
	 * Returns "" when any argument is null or empty; otherwise it calls the static core method,
	 * which is not guarded by a try block.
	 */
	public String getDiscoveredDevices (String appId, String nwId, String deviceMac)
	{
		String inString = "";
		if (appId != null && nwId != null && deviceMac != null ) {
			if (!appId.isEmpty() && !nwId.isEmpty()&& !deviceMac.isEmpty()) {
				LogRouter.verbose(TAG, "getUnprotectedDeviceList input: App Id:" 
						+ appId + ", nwId:" + nwId+ ", deviceMac:" + deviceMac);
				if (!CspRuntimeFlags.isInitialized(mContext))
			    {
			       CspRuntimeFlags.initialize(mContext);
			    }
				inString = McCSPClientImpl.GetDiscoveredDevices(appId, nwId, deviceMac);
			}
		}
		return inString 	;
	}
	
	/**
	 * Only null is rejected; an empty appId is passed to the core.
	 */
	public boolean startDiscovery (String appId)
	{
		boolean retVal = false;
		if (appId != null)
		{
			LogRouter.verbose(TAG, "start discovery for appId:" + appId);
			retVal = McCSPClientImpl.StartDiscovery(appId);
		}		
		return retVal ;
	}
	
	
	public boolean stopDiscovery (String appId)
	{
		boolean retVal = false;
		if (appId != null)
		{
			LogRouter.verbose(TAG, "stop discovery for appId:" + appId);
			retVal = McCSPClientImpl.StopDiscovery(appId);
		} else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * All three arguments must be non-empty. There is no try block, so an exception from the core
	 * reaches the caller.
	 */
	@Override
	public boolean subscribe(String appId, String serviceName, String intent) {
		boolean retVal = false;
		LogRouter.verbose(TAG, "CDC subscribe AppId : " + appId + ", Service Name : " + serviceName 
				+ ", Intent Filter : " + intent);
		if (null != appId && !appId.isEmpty()
				&& null != serviceName && !serviceName.isEmpty()
				&& null != intent && !intent.isEmpty()) {
			// Initialize CSPClientInterface to persist CDC updates
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			retVal = McCSPClientImpl.getInstance(mContext).Subscribe(appId, serviceName, intent);
		}

		return retVal;
	}

	@Override
	public boolean unSubscribe(String appId, String svcName) {
		boolean success = false;
		LogRouter.verbose(TAG, "CDC unSubscribe appId : " + appId + ", svcName : " + svcName);
		// svcName may be empty here, unlike in subscribe; only appId must be non-empty.
		if (null != appId && !appId.isEmpty() && null != svcName) {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			success = McCSPClientImpl.getInstance(mContext).Unsubscribe(appId, svcName);
		}
		return success;
	}

	/*
	 * Called on a connectivity change. If the active network is connected,
	 * scheduled tasks are resumed and the device is enrolled again.
	 * Returns false only when no connectivity manager is available.
	 */
	public boolean onNetworkChange() {
		boolean success = false;

		LogRouter.verbose(TAG, "onNetworkChange()");
		
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null) {
			success = false;
		} else {	
			 boolean isNetworkConnected = false;
			
			// Runtime flags are set up before the network is checked, so the calls below run
			// against an initialized core.
			if (!CspRuntimeFlags.isInitialized(mContext)) { 
				CspRuntimeFlags.initialize(mContext); } 
			 // This is null when there is no active network, which leaves isNetworkConnected
			 // false.
			 NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo(); 
			 if (nwInfo != null){ 
				 isNetworkConnected = nwInfo.isConnected(); } 
			 
			if ( isNetworkConnected) {
				LogRouter.verbose(TAG, "Network Available");
				// Resume IO events
				CspScheduledTaskManager.getInstance().resume(mContext, new Intent(mContext,CspScheduledTaskManager.class));
				// Enrolls the device with the enrollment data that AppUtils builds from the shared
				// context.
				success = McCSPClientImpl.getInstance(mContext).EnrollSelf(AppUtils.getEnrollmentData(mContext));
			}
			success = true;
		}
		return success;
	}

	/**
	 * Runs on the main thread after the locator's startService. It publishes the instance that the
	 * locator is polling for.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		InitializeCore();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogRouter.debug(TAG, "Received start id " + startId + ": " + intent);
		//We want this service to continue running until it is explicitly
		//stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Returning null means the service cannot be bound. Callers in this process reach it through
	 * getInstance instead.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * After this, getInstance returns null until the system creates the service again.
	 */
	@Override
	public void onDestroy() {
		UnInitializeCore();
	}
	
	/**
	 * A null buffer returns false. If Google Play Services is unavailable, the error code goes to
	 * the cloud log and the call returns false with no timing recorded. If the core rejects the
	 * registration, the app id is read from the JSON and the app is unregistered.
	 */
	public boolean registerMessaging (String registerInfoBuf)  {
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		LogRouter.verbose(TAG, "registerMessaging RegInfo: " + registerInfoBuf);
		if (null != registerInfoBuf) {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			//Check available GooglePlayServices.
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			
			if(errorCode != ConnectionResult.SUCCESS) {
				CloudEventLogger.getInstance(mContext).logException(TAG, 
						"registerMessaging() - Google Play Services errorCode: " + errorCode);				
			} else {
				//Register messaging information.
				retVal = McCSPClientImpl.getInstance(mContext).RegisterMessaging(registerInfoBuf);
				
				// Rolls back a failed registration. A buffer without an "appid" key, or with
				// malformed JSON, throws JSONException, which is only logged.
				if(!retVal) {
					try {
		                JSONObject jObj;                
		                jObj = new JSONObject(registerInfoBuf);
		                String appId = jObj.getString(JSON_APP_ID_KEY);
						if (appId != null) {
							McCSPClientImpl.getInstance(mContext).UnregisterMessaging(appId);
						}
					} catch (JSONException e1) {
						LogRouter.error(TAG, "Json expection : " + e1.toString());
					}
				}
				McCSPClientImpl.LogApiInstru("registerMessaging_android", String.valueOf(System.currentTimeMillis() - t1));
			}
		}
		return retVal;
	}

	@Override
	public boolean reportEvent(String eventData) {
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		LogRouter.verbose(TAG, "reportEvent eventBuffer: " + eventData);
		// A null event returns false without calling the core or recording timing.
		if (eventData != null) {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			retVal = McCSPClientImpl.getInstance(mContext).ReportClientEvent(eventData);
			McCSPClientImpl.LogApiInstru("reportEvent_android", String.valueOf(System.currentTimeMillis() - t1));
		}
		return retVal;
	}
	
	
	/**
	 * The argument is passed to the core as an app id, the same way registerMessaging passes its
	 * appId. Runtime flags are not initialized here, and the GCM token is dropped before the core
	 * call.
	 */
	public boolean unregisterMessaging (String appInfoBuf)  {
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		LogRouter.verbose(TAG, "unregisterMessaging appId: " + appInfoBuf);
		if (appInfoBuf != null) {
			//Unregister gcm token.
			gcm.unregisterGcm();
			
			retVal = McCSPClientImpl.getInstance(mContext).UnregisterMessaging(appInfoBuf);
			McCSPClientImpl.LogApiInstru("unregisterMessaging_android", String.valueOf(System.currentTimeMillis() - t1));
		}
		return retVal;
	}
	
	public boolean updateMessagingEvent (String updateEventBuf)  {
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		LogRouter.verbose(TAG, "updateMessagingEvent EventInfo: " + updateEventBuf);
		if (updateEventBuf != null) {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			// The second argument is always false from this entry point.
			retVal = McCSPClientImpl.getInstance(mContext).UpdateMessagingEvent(updateEventBuf, false);
			McCSPClientImpl.LogApiInstru("updateMessagingEvent_android", String.valueOf(System.currentTimeMillis() - t1));
		}
		return retVal;
	}
	
	
	public boolean sendMessagingEvent (String eventInfoBuf)  {
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		LogRouter.verbose(TAG, "seneMessagingEvent EventInfo: " + eventInfoBuf);
		// Both null and empty buffers are rejected before the core is reached.
		if (null == eventInfoBuf || eventInfoBuf.equals("")) {
			retVal = false;
		} else {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			
			retVal = McCSPClientImpl.getInstance(mContext).SendMessagingEvent(eventInfoBuf);
			McCSPClientImpl.LogApiInstru("sendMessagingEvent_android", String.valueOf(System.currentTimeMillis() - t1));
		}
		return retVal;
	}
	
	
	
	/**
	 * Returns null when tokenData is null. It throws when the data cannot be parsed, the client id
	 * or secret is missing, or the parsed ttl is -1. Otherwise it requests app tokens when the
	 * user id or device id is missing, and device tokens when both are present.
	 */
	public SecurityToken[] getTokens (String tokenData) throws Exception
	{
		long t1= System.currentTimeMillis();
		SecurityToken[] token = null;
		if (tokenData != null)
		{
			if (!CspRuntimeFlags.isInitialized(mContext))
			{
				CspRuntimeFlags.initialize(mContext);
			}
			
			TokenParser parser = new TokenParser();
			
			if (!parser.parse(tokenData))
			{
				throw new Exception(TOKEN_RETRIEVAL_FAIL_MESSAGE);
			}
			
			if ((parser.getClientId() == null) || (parser.getClientId().isEmpty()) ||
					(parser.getClientSecret() == null) || (parser.getClientSecret().isEmpty()) ||
					(parser.getTtl() == -1))
			{
				throw new Exception(TOKEN_RETRIEVAL_FAIL_MESSAGE);
			}
			
			if (((parser.getUserId() == null) || (parser.getUserId().isEmpty())) ||
					((parser.getDeviceId() == null) || (parser.getDeviceId().isEmpty())))
			{
				
				// Without a user and device pair, this falls back to the plain app and service
				// token request and passes "1" as MACTypes.
				token = getSecurityTokens (parser.getAppId(), parser.getServiceName(), parser.getClientId(), parser.getClientSecret(), "1");
			}
			else
			{
			
				// The device-token request also carries the client id held by the core, alongside
				// the parsed device id, user id, ttl and flags.
				String csid = McCSPClientImpl.getInstance(mContext).GetClientID ();
				
				CspTokenRequest tokenRequest = new CspTokenRequest(
						parser.getClientId(), parser.getClientSecret(), csid, 
						parser.getDeviceId(), parser.getUserId(), parser.getTtl(),
						parser.getFlags());
				
				String tokenKey = AppUtils.getTokenKey();
				String tokenKeyName = AppUtils.getTokenSecret();
				String tokenSalt = AppUtils.getTokenSalt(); 
				
				token = tokenRequest.requestDeviceTokens (parser.getAppId(), parser.getServiceName(), tokenKey, tokenKeyName, tokenSalt, true);
				
			}
			
			McCSPClientImpl.LogApiInstru("getTokens_android", String.valueOf(System.currentTimeMillis() - t1));
				
		}
		

		return (token);
	}
	
	/**
	 * Returns null without throwing when any argument is null. It throws when the token request
	 * yields null, so a non-null result is the only case in which timing is recorded.
	 */
	public SecurityToken [] getSecurityTokens (String appId, String serviceName, String clientId, String clientSecret,  String MACTypes)  throws Exception
	{
		long t1= System.currentTimeMillis();
		CspTokenRequest tokenRequest;
		SecurityToken[] token = null;
		
		if ((appId != null) && (serviceName != null) && (clientId != null) && (clientSecret != null) && (MACTypes != null))
		{
			if (!CspRuntimeFlags.isInitialized(mContext))
			{
				CspRuntimeFlags.initialize(mContext);
			}
			
			tokenRequest = new CspTokenRequest(clientId, clientSecret, MACTypes);
			
			String tokenKey = AppUtils.getTokenKey();
			String tokenKeyName = AppUtils.getTokenSecret();
			String tokenSalt = AppUtils.getTokenSalt();
			
			token = tokenRequest.requestTokens(appId, serviceName, tokenKey, tokenKeyName, tokenSalt);
			
			if (token == null)
			{
				throw new Exception (TOKEN_RETRIEVAL_FAIL_MESSAGE);
			}
			
			McCSPClientImpl.LogApiInstru("getSecurityTokens_android", String.valueOf(System.currentTimeMillis() - t1));
				
		}
		
		return token;
	}

	@Override
	public boolean setEnrollmentData(String appId, String data, boolean replaceExisting)
	{
		long t1= System.currentTimeMillis();
		boolean retVal = false;
		
		LogRouter.verbose(TAG, "SetEnrollmentData - Appid : " + appId + ", enrollmentData : " + data
				+ ", replaceExisting  :" + String.valueOf(replaceExisting));
		
		// Both appId and data must be non-null but may be empty. replaceExisting is passed through
		// unchanged.
		if (null != appId && null != data) {
			if (!CspRuntimeFlags.isInitialized(mContext)) {
				CspRuntimeFlags.initialize(mContext);
			}
			
			retVal = McCSPClientImpl.getInstance(mContext).
					SetEnrollmentData(appId, data, replaceExisting);
			
			McCSPClientImpl.LogApiInstru("sendenrollmentdata_android", 
					String.valueOf(System.currentTimeMillis() - t1));
			
		}
		return retVal;
	}
}
