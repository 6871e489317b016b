/*
 * Collects static helpers that read telephony, network, package and display state from Android
 * system services and turn it into strings, flags and SimState values for the rest of the app. MCC
 * resolution is the hub: resolveMcc tries the network operator while not roaming, then the IMSI
 * from getImsi, then a locale table. Helpers such as normalizeMsisdn, getDialCountryCode,
 * getDialPrefix and isValidRegion build on that MCC together with the lookup tables held in static
 * fields. Dial prefixes, SMS MO lists and device model lists are filled by the static initializer,
 * while calling codes, locale MCCs and emergency numbers are filled the first time they are
 * needed. Battery and screen-on receivers live in static fields, so repeated register calls do
 * nothing while a field is set, and persistent values such as the last MCC, the current SIM and
 * device ids go through StateManager.
 */
package com.ixsarix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.telephony.SimCapability;
import com.zenrivio.commandService.NetworkManager;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.property.UserProperties;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.utils.Snapshot;
import com.zenrivio.wsstorage.BuddyEntry;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.sms.SmsSender;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class CommonPhoneUtils 
{	
	    /**
	     * Keyed by three-digit MCC, valued by the calling code without a leading plus; stays empty
	     * until getCountryCallingCode or getDialCountryCode first flips countryTablesLoaded and
	     * fills it.
	     */
	    private static HashMap<String,String> countryCallingCodes = new HashMap<String, String>();
	    /**
	     * Keys are either an MCC or an MCC followed by an MNC with its leading zeros removed,
	     * matching how getDialPrefix builds its lookup key; filled once by the static initializer.
	     */
	    private static HashMap<String,String> internationalDialPrefixes = new HashMap<String, String>();
	    /**
	     * Read only by formatWithDialPrefix; every entry put by initDialPrefixes maps to an empty
	     * string.
	     */
	    private static HashMap<String,String> nationalDialPrefixes = new HashMap<String, String>();
	 	private static HashMap<String,String> mccMncCache = null;
	 	/**
	 	 * Looked up with Locale.equals, so a default locale matches only when its language,
	 	 * country and variant all equal a stored key; filled by initLocaleMccs either on demand or
	 	 * together with the country tables.
	 	 */
	 	private static HashMap<Locale,String> localeMccs = new HashMap<Locale,String>();
	 	private static HashMap<String,String> emergencyNumbers = null;
	 	private static HashMap<String,String> stringCache = null;
	 	/**
	 	 * Plain static switches; this class only stores and returns them through setForcedFlag,
	 	 * getForcedFlag, setFallbackFlag and getFallbackFlag.
	 	 */
	 	private static boolean forcedFlag = false;
	 	private static boolean fallbackFlag = false; 	
	 	/**
	 	 * Non-null while the screen-on receiver is registered; unregisterScreenReceiver sets it
	 	 * back to null after unregistering, which lets a later register call create a new one.
	 	 */
	 	static BroadcastReceiver screenOnReceiver = null;	 	
	 	/**
	 	 * isTablet forces the phone answer only when the lowercased manufacturer is in
	 	 * phoneManufacturers and the lowercased model is in phoneModels; the two lists are checked
	 	 * independently, not as pairs.
	 	 */
	 	static ArrayList<String> phoneModels = new ArrayList<String>();
	 	static ArrayList<String> phoneManufacturers = new ArrayList<String>();
	 	static ArrayList<String> tabletModels = new ArrayList<String>();
	 	static ArrayList<String> tabletManufacturers = new ArrayList<String>();
	 	/**
	 	 * Cache for getVersionAndSkuInfo; rebuilt only when null or when a caller passes refresh.
	 	 */
	 	private static StringBuffer versionInfoBuffer = null;
	 	/**
	 	 * processMsisdnForSmsMo strips the country code only when the MCC is in smsMoMccs and,
	 	 * separately, the MNC is in smsMoMncs.
	 	 */
	 	private static ArrayList<String> smsMoMccs = new ArrayList<String>();
		private static ArrayList<String> smsMoMncs = new ArrayList<String>();
	 	
	 	/**
	 	 * Returned by getSimStateOnBoot: the SAFE and UNSAFE prefixes come from
	 	 * StateManager.isSafeSim, SAME and DIF from comparing the current IMSI with the one stored
	 	 * at the previous call.
	 	 */
	 	public enum SimState
	 	{
	 		SAFE_SAME,SAFE_DIF,UNSAFE_SAME,UNSAFE_DIF,NO_SIM,OFFLINE, UNKNOWN, SIM_PIN_REQUIRED
	 	} 	
	 	
	 	/**
	 	 * Runs once when the class loads, so the dial prefix, device model and SMS MO lists are
	 	 * ready before any static method reads them; the calling code and locale tables are not
	 	 * loaded here.
	 	 */
	 	static
	 	{
	 		initDialPrefixes();	 		
	 		initPhoneDevices();	 		
	 		initTabletDevices();
	 		initSmsMoLists();
	 	}
	 	
	    /**
	     * Gets the Phone Number of device. This could be a blank string; if SIM Card are not properly inserted or the service provider
	     * does not store the MSISDN on the SIM. If device has dual sims, it may return the phone number of any one SIM
	     * @param aNewContext The SystemContext.
	     * @return The Phone Number on the SIM.
	     */    
	    public static String getPhoneNumber( Context aNewContext)
	    {
	        // Retrieve and set the local number from telephony stack TODO: Check for dual-SIM phones
	        String lPhoneNumber = "";
	        // Any failure in reaching the telephony service is logged and the method falls through
	        // to the empty-string result.
	        try {
	            TelephonyManager lTm = (TelephonyManager) aNewContext.getSystemService(Context.TELEPHONY_SERVICE);
	            lPhoneNumber = lTm.getLine1Number();
	        } catch (Exception e) { 
	            LogFacade.info("PhoneUtils","getPhoneNumber exception: ",e);
	        }
	       
	        // getLine1Number can return null when the SIM holds no number, so null is normalised
	        // to the empty string callers expect.
	        return lPhoneNumber == null ? "" : lPhoneNumber;
	    }
	    
	    /**
	     * getOsVersion returns the SDK level from DeviceIdUtils, so this is true for level 8 and
	     * above.
	     */
	    public static boolean isOsLevelAbove7(Context context) {
			return getOsVersion(context) > 7;
		}
	    
	    public static boolean isOsLevelAtLeast11(Context context) {
			return getOsVersion(context) >= 11;
		}
	    
	    /**
	     * Shows the uninstall feedback screen only when the user is registered, the active network
	     * is not DISCONNECTED and the "uninstall_feedback" preference in "rate_the_app" is true
	     * (default true); otherwise it goes straight to the system uninstall prompt.
	     */
	    public static void launchUninstallFlow(Context context) 
	    {
			State networkState = getNetworkState(context);
			SharedPreferences lRateTheAppSettings = context.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
			if(UserProperties.getBoolean(context, "user_registered") &&
					!State.DISCONNECTED.equals(networkState) &&
					lRateTheAppSettings.getBoolean("uninstall_feedback", true)) {
				Intent i = QuaveVexIntents.FEEDBACK_ON_UNINSTALL.createIntent(context);
				// NEW_TASK is needed because the context may not be an Activity; SINGLE_TOP and
				// CLEAR_TOP reuse an existing feedback screen instead of stacking a second one.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			} else {
				requestPackageUninstall(context);
			}
		}
	    
	    public static void requestPackageUninstall(Context context) {
			// ACTION_DELETE with a "package:" URI asks the system to show its uninstall
			// confirmation for this app; nothing is removed without the user accepting it.
			Uri uri = Uri.parse("package:" + context.getPackageName());
			Intent i = new Intent(Intent.ACTION_DELETE, uri);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	    
	    /**
	     * A null active network is reported as DISCONNECTED, so callers never see a null state;
	     * the result is logged at info level when that level is enabled.
	     */
	    public static NetworkInfo.State getNetworkState(Context context){
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			NetworkInfo.State retState = null;
			
			if(networkInfo == null){
				retState = NetworkInfo.State.DISCONNECTED;
			}
			else{
				retState = networkInfo.getState();
			}
			
			if (LogFacade.isLoggable("PhoneUtils", 4)) {
				LogFacade.info("PhoneUtils","Network State - "+retState);	
			}
			
			return retState;
			
		}
	    
	    /**
	     * True only when there is an active network that reports itself available; availability
	     * does not mean it is connected.
	     */
	    public static boolean isNetworkAvailable(Context context){
		  ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		  
		  return networkInfo != null && networkInfo.isAvailable();
		}
	    
	    public static int getUninstallListenerVersion(Context context) {
			// getInstalledAppVersionName returns an empty string when the listener package is not
			// installed.
			String versionName = getInstalledAppVersionName(context, "com.quavevex.uninstall_listener");
			String temp[] = versionName.split(".");
			try {
				if (temp.length == 3) {
					return Integer.parseInt(temp[1]);
				}
			} catch (Exception e) {
				LogFacade.warn("PhoneUtils", "Error in parsing UPA version name", e);
			}
			// When no version is taken from the name, an installed listener counts as 0 and a
			// missing one as -1; sendUpaBroadcast and sendUpaBroadcastBundle send only when this
			// returns 0.
			return isUninstallListenerInstalled(context) ? 0 : -1;
		}
	    
	    public static boolean isUninstallListenerInstalled(Context aContext) {
			return isPackageInstalled(aContext.getApplicationContext(),
					"com.quavevex.uninstall_listener");
		}
	    
	    /**
	     * Holds the last level seen by the battery receiver; -1 means no ACTION_BATTERY_CHANGED
	     * broadcast has reached the receiver since it was registered.
	     */
	    static int batteryLevel = -1;
		/**
		 * Registers one process-wide receiver; while batteryReceiver is non-null further calls do
		 * nothing, and the level is reset to -1 only when a new receiver is created.
		 */
		public static void registerBatteryReceiver(Context context) {
			if (batteryReceiver == null) 
			{
				batteryLevel = -1;

				batteryReceiver = new BroadcastReceiver() {
					// Tracks the last charging state per receiver so the charging message is
					// logged only when the state flips.
					private boolean batteryCharging = false;

					@Override
					public void onReceive(Context context, Intent batteryIntent) {
						if (batteryIntent != null) 
						{
							if (LogFacade.isLoggable("PhoneUtils", 3)) {
								LogFacade.debug("PhoneUtils", "intent = "
										+ batteryIntent.getAction());
							}
							try 
							{
								// Both extras default to -1 when missing, which makes a missing
								// level look like a change from any stored level other than -1.
								int rawlevel = batteryIntent.getIntExtra("level",-1);
								int status = batteryIntent.getIntExtra("status",-1);
								
								// The low-battery re-arm check runs only when the level differs
								// from the stored one, so repeated broadcasts at the same level
								// cost no StateManager work.
								if(rawlevel != batteryLevel)
								{
									batteryLevel = rawlevel;
									if (LogFacade.isLoggable("PhoneUtils", 3)) {
										LogFacade.debug("PhoneUtils","Battery level = "+ batteryLevel);
										int temp = batteryIntent.getIntExtra("temperature", 0);
										// The temperature extra is in tenths of a degree Celsius,
										// so integer division turns 315 into 31 for the log line.
										LogFacade.debug("PhoneUtils","Battery temperature = "+(temp/10)+" deg Celsius");
										LogFacade.debug("PhoneUtils","Battery charging ? "+status);
									}
									
									StateManager stateManager = StateManager.getInstance(context);
									// Once the first low-battery trigger has fired (flag false),
									// it is re-armed when the level reaches 50 or more; for
									// example a broadcast at 49 leaves it false and one at 50 sets
									// it true.
									if (stateManager.isLowBatteryFirstTrigger() == false) 
									{
										if(batteryLevel >= 50)
										{
											LogFacade.debug("PhoneUtils","Resetting the First trigger to true as battery level reached 50");
											stateManager.setLowBatteryFirstTrigger(true);
										}										
									}
									
										
								}
								
								// A FULL status re-arms the trigger on every broadcast, whatever
								// the level and whether or not the level changed.
								if(status == BatteryManager.BATTERY_STATUS_FULL)
								{
									StateManager stateManager = StateManager.getInstance(context);
									stateManager.setLowBatteryFirstTrigger(true);
								}								
								
								if (LogFacade.isLoggable("PhoneUtils", 3)) {
									// Only the CHARGING status counts as charging; FULL,
									// DISCHARGING and the others are logged as not charging.
									boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
									if (batteryCharging != charging) {
										batteryCharging = charging;
										LogFacade.debug("PhoneUtils",charging ? "Battery is charging."
												: "Battery is not charging.");
									}
								}
							} 
							catch (Exception e) {
								LogFacade.debug("PhoneUtils","Got exception while unregisterReceiver(BATTERY_CHANGED).");
							}
						}
					}					
				};
				// The receiver is registered on the given context, so it lives as long as that
				// context's registration does; this class never unregisters it.
				IntentFilter battery_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				context.registerReceiver(batteryReceiver,battery_filter);
			}
		}
		static BroadcastReceiver batteryReceiver = null;
		/**
		 * Returns null when there is no active network; every caller here checks for null before
		 * use.
		 */
		public static NetworkInfo getActiveNetworkInfo4(Context context){
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return connManager.getActiveNetworkInfo();
		}	
		
		public static boolean isMobileDataConnected(Context context) {
			NetworkInfo mInfo = getActiveNetworkInfo4(context);
			// Requires the active network to be connected and of TYPE_MOBILE; a connected Wi-Fi
			// network gives false.
			if (mInfo != null && mInfo.isConnected()
					&& mInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			} else {
				return false;
			}
		}
		
		public static boolean isConnectedToFastMobileNetwork(Context context){
			NetworkInfo networkInfo = getActiveNetworkInfo4(context);
			// isFastMobileNetwork also returns true for TYPE_WIFI, so a connected Wi-Fi network
			// counts as fast here despite the method name.
			return networkInfo != null && networkInfo.isConnected() && isFastMobileNetwork(networkInfo.getType(), networkInfo.getSubtype());
		}
		
		public static String getAffIdSkuPair(Context context){
			ConfigManager cMgr = ConfigManager.getInstance(context);
			
			StateManager sMgr = StateManager.getInstance(context);
			// Tablets read a separate configuration key, so the pair depends on the tablet flag
			// StateManager holds, which isTablet sets and clears.
			Configuration config = sMgr.isTablet() ? Configuration.AFFID_SKU_PAIR_TAB : Configuration.AFFID_SKU_PAIR;
			String lAffIdSkuPair = cMgr.getStringConfig(config);
						
			return lAffIdSkuPair;
		}
		
		public static String getAffId(Context context){
			ConfigManager cMgr = ConfigManager.getInstance(context);
			
			StateManager sMgr = StateManager.getInstance(context);
			Configuration config = sMgr.isTablet() ? Configuration.AFFID_SKU_PAIR_TAB : Configuration.AFFID_SKU_PAIR;
			String lAffIdSkuPair = cMgr.getStringConfig(config);
			String lAffId = "";
			
			if(!TextUtils.isEmpty(lAffIdSkuPair)){
				// The pair is comma-separated with the affiliate id first; for "abc,xyz" the
				// result is "abc", and an empty or missing pair gives an empty string.
				String temp[] = lAffIdSkuPair.split(",");
				if(temp.length > 0){
					lAffId = temp[0];
				}
			}
			
			if (LogFacade.isLoggable("PhoneUtils", 3)) {
				LogFacade.debug("PhoneUtils"," lAffId: " + lAffId);
			}
			
			return lAffId;
		}
		
		private static Set<String> legalRequirementCountries = null;
		
		public static boolean isLegalRequirementCountry(Context context) {
			//Return false if the Flag is not set from the server
			boolean lResult = false;
			// Without the LEGAL_REQUIREMENT_FLAG configuration the method returns false without
			// resolving the MCC.
			if(ConfigManager.getInstance(context).getBooleanConfig(Configuration.LEGAL_REQUIREMENT_FLAG)){
				//Populate the list of legal requirement countries if its not yet populated
				if(legalRequirementCountries == null){
					legalRequirementCountries = new HashSet<String>();
				}						
				
				String lMccMnc = getMccWithLocaleFallback(context);						
				lResult = legalRequirementCountries.contains(lMccMnc);
			}
			
			return lResult;
		}
		
		public static Intent getUpsellIntent(Context context) {
			// Flex configurations go to the payment screen, all others to the upsell panel.
			return ConfigManager.getInstance(context).isFlex() ?
					QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_FLEX.createIntent(context) :
					QuaveVexIntents.SHOW_UPSELL_PANEL.createIntent(context);
		}
		
		/**
		 * Check whether package is installed from AmazonAppstore.
		 * @param context
		 * @return true if this package was installed from Amazon
		 */
		public static boolean isInstalledFromAmazon(Context context) {
			String initiatingPackageName = getInstallerPackageName2(context, context.getPackageName());
			// A null or empty installer name gives false; otherwise the name is lowercased so the
			// "com.amazon" substring match ignores case.
			if(!TextUtils.isEmpty(initiatingPackageName)){
				initiatingPackageName = initiatingPackageName.toLowerCase();
				return initiatingPackageName.contains("com.amazon");
			}
			else{
				return false;
			}
		}

		/**
		 * Check whether Amazon Appstore exists in the device.
		 * @param context
		 * @return true if Amazon Appstore exists in the device
		 */
		public static boolean isAmazonAppstorePresent(Context context) {
			// Looks up whatever package is recorded as this app's installer and returns true only
			// if that package is still installed; an empty installer name gives false.
			String initiatingPackageName = getInstallerPackageName2(context, context.getPackageName());
			if(!TextUtils.isEmpty(initiatingPackageName)){
				try{
					context.getPackageManager().getPackageInfo(initiatingPackageName, PackageManager.GET_ACTIVITIES);
					return true;
				}
				catch (PackageManager.NameNotFoundException e){
					LogFacade.error("PhoneUtils", "Amazon appstore not found");
				}
			}
			return false;
		}

		/**
		 * Returns null when mobile data is not the active connection or the URL resource is empty,
		 * an empty string when the request, parsing or validation fails, and otherwise a
		 * "+"-prefixed number.
		 */
		public static String fetchMsisdn(Context context) {
			String lMsisdn = null;
			// The lookup is attempted only over mobile data, since the operator adds the number to
			// requests that travel over its own network.
			if(true == CommonPhoneUtils.isMobileDataConnected(context)){
				String lHeaderEnrichURL =context.getResources().getString(ResourceIds.string.header_enrichment_url);
				if (LogFacade.isLoggable("PhoneUtils", 3)) {
					LogFacade.debug("PhoneUtils","fetchMSISDN : lHeaderEnrichURL = "+lHeaderEnrichURL);
				}
	
				if(!TextUtils.isEmpty(lHeaderEnrichURL)){
					NetworkManager networkManager = new NetworkManager(context, null);
					
					try{
						// makeGetRequest returns its result directly, so the request runs on the
						// calling thread.
						String result = networkManager.makeGetRequest(lHeaderEnrichURL);
						if (LogFacade.isLoggable("PhoneUtils", 3)) {
							LogFacade.debug("PhoneUtils"," result :"+result);
						}
	
						// A non-JSON body throws here and is caught below, turning the result into
						// an empty string.
						JSONObject jsonResult = new JSONObject(result);
	
						lMsisdn = jsonResult.optString("msisdn","");
						if (LogFacade.isLoggable("PhoneUtils", 3)) {
							LogFacade.debug("PhoneUtils"," lMsisdn :"+lMsisdn);
						}
	
						//Normalize and validate the msisdn based on the country code
						if(!TextUtils.isEmpty(lMsisdn)){
							// normalizeMsisdn adds the country code and a leading plus; a result
							// that isValidMsisdn rejects, such as one with letters, is replaced by
							// an empty string.
							lMsisdn = normalizeMsisdn(context, lMsisdn);
							if(!isValidMsisdn(lMsisdn))
								lMsisdn = "";
						}
					}
					catch(Exception ex){
						lMsisdn = "";
					}
				}
				else {
					LogFacade.debug("PhoneUtils","fetchMSISDN: header enrichment url is null or blank ");
				}
			}
			else {
				LogFacade.debug("PhoneUtils","fetchMSISDN: header enrichment only works in when gprs is enabled ");
			}
			if (LogFacade.isLoggable("PhoneUtils", 3)) {
				LogFacade.debug("PhoneUtils","fetchMSISDN exit "+lMsisdn);
			}
			return lMsisdn;
		}
		
		public static void fetchFfcAndStore(Context pContext) {
			if (pContext != null) {
				// "2" is the default read when no value has been stored, and it is the only value
				// that makes the FFC check run.
				String lStoredValue = StateManager.getInstance(pContext).getPref(
						"ffc",
						"2");
				if (LogFacade.isLoggable("PhoneUtils", 3)) {
					LogFacade
							.debug("PhoneUtils",
									"fetchFFCValueAndStore::storeValue = "
											+ lStoredValue);
				}
				if (lStoredValue.equals("2")) {
					String lFFCVal = "0";
					// The stored value is "1" when Snapshot reports FFC enabled, otherwise "0", so
					// later calls skip the check while the stored value no longer reads as "2".
					if (Snapshot.getInstance().isFfcEnabled(pContext)) {
						lFFCVal = "1";
					}
					if (LogFacade.isLoggable("PhoneUtils", 3)) {
						LogFacade.debug("PhoneUtils", "FFC = " + lFFCVal);
					}
					StateManager.getInstance(pContext).setEncryptedPref("ffc",
							lFFCVal);
				}
			}
		}

		/**
		 * Reads the device id from the stored value. If it is missing, too short or equal to the
		 * fallback id, the device id is read again and stored.
		 * @param context
		 * @return
		 */
		public static synchronized String getDeviceId(Context context) {		
			// Synchronized on the class so two callers cannot both find the stored id missing and
			// write it at the same time.
			String storedImei = StateManager.peekInstance(context).getPtImei();
			LogFacade.debug("PhoneUtils", "getDeviceId from StoredIMEI - "+storedImei);
			// A stored id that is null, shorter than two characters or equal to the fallback id is
			// replaced by a fresh read, which is stored before being returned.
			if (storedImei == null || storedImei.length()<2 || storedImei.equals(DeviceIdUtils.getFallbackId(context))) {
				String imei = DeviceIdUtils.getDeviceId(context);
				StateManager.peekInstance(context).setPtImei(imei);
				return imei;
			}
			return storedImei;
		}
		
		public static boolean isSystemApp(Context context){
			int AppFlag = context.getApplicationInfo().flags;
			// FLAG_SYSTEM is set for apps installed in the system image, including updated system
			// apps.
			boolean isSysApp = (AppFlag &  ApplicationInfo.FLAG_SYSTEM) != 0;
			return isSysApp;
		}
		
		/**
		 * Returns the stored device id used for the encryption key, or the device id
		 * read from the phone if none is stored.
		 */
		public static synchronized String getDeviceIdForEncKey(Context context) {
			String storedImei = StateManager.peekInstance(context).getPtDeviceIdForEncKey();
			LogFacade.debug("PhoneUtils", "getDeviceIdForEncKey from StoredPTDeviceIdForEncKey - "+storedImei);
			// Unlike getDeviceId, a missing or too-short stored value is replaced by a fresh read
			// that is returned but not stored.
			if ( storedImei == null || storedImei.length()<2) {
				return DeviceIdUtils.getDeviceId(context);
			}
			return storedImei;
		}
		
		public static boolean hasMccAndMnc(Context context) {
			String lMcc = getMccWithLocaleFallback(context);
			String lMnc = getMnc(context);
			boolean lReturnVal = true;

			// The result is false when either the MCC (with locale fallback) or the network MNC is
			// empty, and true otherwise.
			if (TextUtils.isEmpty(lMcc) || TextUtils.isEmpty(lMnc)) {
				lReturnVal = false;
			} 
			else 
			{
				boolean lConfigReady = true;
				if (TextUtils.isEmpty(ConfigManager.getInstance(context).getStringConfig(Configuration.SMSMO_BLACKLISTED_MCC_MNC_LIST))) 
				{ 
					lConfigReady = false;  
				}

				if (lConfigReady == false) 
				{
					// For now until we decide as to what to do incase configuration is not available
				}			
			}

			return lReturnVal;
		}
		
		/**
		 * Below API 17 this is false without reading the configuration, since layout direction
		 * bits are not reported there.
		 */
		@SuppressLint("InlinedApi")
		public static boolean isRightToLeftLayout(Context pContext) {
			// layout direction bits of screenLayout equal to right-to-left
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					&& (pContext.getResources().getConfiguration().screenLayout & 0xc0) == 128;
		}
		
		/**
		 * Returns the state of the SIM
		 * 
		 * @param aContext
		 * @param aSettingsInjection whether the current IMSI is also stored as the injected IMSI
		 * @param aStartupRealWorld whether to wait 30s before checking again when the SIM is reported absent
		 * 
		 * @return enumerated value including whether sim present and whether the sim changed from last time
		 */
		
		public static SimState getSimStateOnBoot(Context aContext, boolean aSettingsInjection, boolean aStartupRealWorld) {
			// Checks run in a fixed order: PIN lock first, then airplane mode, then telephony
			// hardware, and only then the SIM identity, so a locked SIM is reported even in
			// airplane mode.
			LogFacade.debug("PhoneUtils", "getCurrentIMSIStateOnBoot called");
			
			SimState lSimState;
			// getSimState2 returns SIM_STATE_UNKNOWN rather than throwing when the telephony
			// service fails.
			int simState = getSimState2(aContext);
			
			if (LogFacade.isLoggable("PhoneUtils", 3))
			    LogFacade.debug("PhoneUtils", "1 # simState = "+simState);
			
			if(simState == TelephonyManager.SIM_STATE_PIN_REQUIRED)
			{
			    lSimState = SimState.SIM_PIN_REQUIRED;
			}
			else if (Settings.System.getInt(aContext.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				lSimState = SimState.OFFLINE; 
			}
			// Confirm that telephony hardware is present
			else if(hasTelephonyHardware(aContext) != true)
			{
				LogFacade.debug("PhoneUtils", "No telephony hardware detected");
				lSimState = SimState.NO_SIM;
			}
			else {
				StateManager lStateManager = StateManager.getInstance(aContext);				
				
			    // The state is read again here because the first read happened before the airplane
			    // and hardware checks.
			    simState = getSimState2(aContext);

			    if (LogFacade.isLoggable("PhoneUtils", 3))
			    	LogFacade.debug("PhoneUtils", "2 # simState = "+simState);

			    if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			        /*
			         * The Sim State = Absent is a special case, so it is checked again
			         * before the device is treated as having no sim card.
			         */
			        if (aStartupRealWorld) {
			            // Give the radio some time before checking again
			            try {
			                // Sleeps the calling thread for 30 seconds, so callers passing
			                // aStartupRealWorld must not be on the main thread; an interrupt
			                // simply ends the wait early.
			                Thread.sleep(30000);
			            } catch (InterruptedException e) {
                            // We don't do anything for this exception
			            }
			        }
			        simState = getSimState2(aContext);
			        
			        if (LogFacade.isLoggable("PhoneUtils", 3))
			        	LogFacade.debug("PhoneUtils", "3 # simState = "+simState);
			        
			        // If the SIM State is still SIM_STATE_ABSENT, we assume that currently there is *really*
			        // no sim card in the device
			        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			            // Returns directly, skipping the IMSI and SIM tracking steps, so the
			            // stored current SIM is left untouched.
			            return  SimState.NO_SIM;
			        }
			    } 
				
				
			    String imsi = "";
                // The IMSI comes from the telephony capability's default SIM operator; a missing
                // capability leaves it empty and the result becomes UNKNOWN.
                SimCapability simCapability = (SimCapability) new CapabilityProxy(aContext)
                        .getCapability("mfe:TelephonyCapability");
                if(simCapability != null) {
                	imsi = simCapability.getDefaultSimOperator(); 
                }
			    //HINT: IMSI can be null for non-sim phones
			    if (imsi==null || imsi.length()<2)				
				{	
					lSimState =  SimState.UNKNOWN;
				} 
			    else 
			    {
					boolean lIsSafeMccMnc = true;
					// With SIM tracking disabled every readable IMSI is reported as SAFE_SAME and
					// nothing is stored.
					if (lStateManager.isSimTrackingEnabled()) {
					    if (aSettingsInjection) {
					        lStateManager.setInjectedImsi(imsi);
					    }
					    // The previous IMSI must be read before setCurrentSim overwrites it,
					    // otherwise every call would compare the SIM with itself and report SAME.
					    String lastComputedIMSI = lStateManager.getCurrentSim(); // Retrieve the last computed IMSI, if one exists.
					    lStateManager.setCurrentSim(imsi); 			//save the simid
					    
					    if (LogFacade.isLoggable("PhoneUtils", 3))
			                LogFacade.debug("PhoneUtils", "last sim = "+lastComputedIMSI+" current sim = "+imsi);
					    					    
					    // For example a SIM that isSafeSim accepts and that differs from the
					    // stored one gives SAFE_DIF, and the same SIM on the next call gives
					    // SAFE_SAME.
					    lIsSafeMccMnc = lStateManager.isSafeSim(imsi);
					    
					    if (lIsSafeMccMnc)
					    	lSimState = lastComputedIMSI.equals(imsi) ? SimState.SAFE_SAME : SimState.SAFE_DIF;
					    else
					    	lSimState = lastComputedIMSI.equals(imsi) ? SimState.UNSAFE_SAME : SimState.UNSAFE_DIF;
					} else {
						lSimState = SimState.SAFE_SAME;
					}
				}
			}
			return lSimState;
		}
		
		/*
		 * Returns "0" if the sim state is absent, unless a CDMA phone still reports an IMSI.
		 * For any other sim state the given IMSI is returned unchanged.
		 */
		
		private static String resolveImsi(int aPhoneType, int aSimState, String line1Num, String imsi)
		{
			// Any state other than ABSENT returns the IMSI unchanged, null included; for ABSENT
			// the result is "0" unless the phone is CDMA and an IMSI, even an empty one, was
			// reported.
			if (aSimState != TelephonyManager.SIM_STATE_ABSENT){
		        // Do nothing -- just keep the original imsi
			}
		    // Special case only for CDMA phones: the simstate is ABSENT but an IMSI shows up
		    else if(aPhoneType == TelephonyManager.PHONE_TYPE_CDMA && imsi!=null) {
		    	// The IMSI is trimmed before the empty check, so one made only of spaces takes the
		    	// home-operator fallback.
		    	imsi= imsi.trim();
		    	if (LogFacade.isLoggable("PhoneUtils", 3))
		    		LogFacade.debug("PhoneUtils","line1Num - "+line1Num);
		    	if(imsi.length() == 0)
		    	{
		    		// Fall back to the CDMA home operator, followed by the line 1 number when available
		    		String denseImsi = getCdmaHomeOperator();
		    		// getCdmaHomeOperator returns an empty string rather than null on failure, so
		    		// with a line number present the result is then the line number alone.
		    		if(denseImsi != null && line1Num != null)
		    		{
		    			imsi = denseImsi +line1Num;
		    		}
		    		else    			
		    			imsi = denseImsi;
		    	}
		    	if (LogFacade.isLoggable("PhoneUtils", 3))
		    		LogFacade.debug("PhoneUtils","Special case Sim state is absent but IMSI is available IMSI - "+imsi);
		    }
		    else {
		        imsi="0";
		    }		    
			
			return imsi;
		}
		
		/**
		 * Process MSISDN,if required, for SMS MO feature
		 * @param aMsisdn
		 * @param aContext
		 * @return
		 */
		public static String processMsisdnForSmsMo(String aMsisdn, Context aContext)
		{
			// Only the country-code stripping branch changes the number; otherwise the input is
			// returned as given, null and empty included.
			LogFacade.debug("PhoneUtils", "Entering processMSISDNForSMSMO");
			boolean lRemoveCountryCode = false;
			String lMsisdn = aMsisdn;
			
			String lPhoneNumber = "";			
			
			if(!TextUtils.isEmpty(lMsisdn))
			{
				String lNetworkMccMnc = CommonPhoneUtils.getMccWithLocaleFallback(aContext);
				// The MCC and the MNC are looked up in separate lists, so any MNC in smsMoMncs
				// matches with any MCC in smsMoMccs.
				if(smsMoMccs.contains(lNetworkMccMnc))
				{
					String lNetworkMnc = CommonPhoneUtils.getMnc(aContext);
					if(smsMoMncs.contains(lNetworkMnc))
					{
						lRemoveCountryCode = true;
					}
					
				}
			}
			
			if(lRemoveCountryCode)
			{
				
				// Removes every plus sign in the number, not only the leading one.
				if(lMsisdn.startsWith("+"))
				{
					lMsisdn = lMsisdn.replace("+", "");
				}
				//Msisdn is generally <CountryCode><As reported by subscriber>
				//In this case, we need to strip the CountryCode Part
				lMsisdn = lMsisdn.replaceFirst("^0+(?!$)","");
				String lCountryCode = CommonPhoneUtils.getDialCountryCode(aContext).replace("+","");
				// Example with dial code "+82": "+821012345678" loses the plus, then the leading
				// "82", becomes "1012345678" and leaves as "01012345678".
				if(lMsisdn.startsWith(lCountryCode))
				{
					// replaceFirst treats the code as a regular expression, which is safe here
					// because country codes are digits only.
					lMsisdn = lMsisdn.replaceFirst(lCountryCode, "");
				}
				lMsisdn  = "0"+lMsisdn ; //Need to send this out as 0123456789 basis the CSP
				lPhoneNumber = lMsisdn;
			}
			else
			{
				lPhoneNumber = lMsisdn;
			}
			LogFacade.debug("PhoneUtils", "Exiting processMSISDNForSMSMO. msisdn - "+lPhoneNumber);
			return lPhoneNumber;
		}
		
		public static String getMccForLocale( Locale lLocale )
		{
			// The locale table is filled on first use; an empty map means it was never loaded.
			if( localeMccs.size() == 0 )
				initLocaleMccs();
			
			String lMcc = localeMccs.get(lLocale);
			if( lMcc == null )
			{
				// A locale missing from the table falls back to "310"; for example a default of
				// English in a country not listed matches no key and gets this value.
				lMcc =  "310";
			}
			
			return lMcc;
		}
		
		/**
		 * Deletes in two passes: one bulk delete of the whole URI, then a query of the given id
		 * column and a per-row delete of each id appended to the URI, for providers that ignore
		 * the bulk form.
		 */
		public static void deleteUriRows(Context pContext, Uri pUri, String pColNameParamURI)
		{
			int lRowsDeleted = 0;
			try
			{
				// Failures here are ignored so the per-row pass still runs; only the count is
				// logged.
				lRowsDeleted = pContext.getContentResolver().delete(pUri, null, null) ;
				if (LogFacade.isLoggable("PhoneUtils", 3))
					LogFacade.debug("PhoneUtils", "URI:"+pUri.toString()+ "rowsDeleted from batch delete = " + lRowsDeleted);
			}
			catch(Exception ex)
			{
				//Not to be bothered much
			}
			
			try
			{
				Cursor lCursor = pContext.getContentResolver().query(pUri, 
						                                    new String[]{pColNameParamURI}, 
						                                    null, null, null);
				if( lCursor != null )
				{
					try
					{
						if (LogFacade.isLoggable("PhoneUtils", 3))
							LogFacade.debug("PhoneUtils","Read " + Integer.toString(lCursor.getCount()) + " count with " +
									Integer.toString(lCursor.getColumnCount()) + " columns)");
						// moveToFirst on an empty cursor leaves it after the last row, so the loop
						// body never runs and nothing is deleted.
						lCursor.moveToFirst();
						lRowsDeleted=0;
						while (!lCursor.isAfterLast()) {
							try
							{
								// The first projected column holds the value appended to the URI
								// path, so pColNameParamURI must name a column whose value
								// addresses one row.
								Uri lUri = Uri.withAppendedPath(pUri, lCursor.getString(0));
								lRowsDeleted+=pContext.getContentResolver().delete(lUri, null, null) ;
							}
							catch(Exception ex)
							{
								//not to be bothered
							}
							//increment the cursor
							lCursor.moveToNext();
						}
						
						if (LogFacade.isLoggable("PhoneUtils", 3))
							LogFacade.debug("PhoneUtils","No of individual delete = "+lRowsDeleted);
					}
					finally
					{
						// The cursor is closed in finally so it is released even when an
						// individual delete throws.
						lCursor.close();
					}
				}
			}
			catch(Exception ex)
			{
				//Not to be bothered much
			}
		}
		
		public static void sendUpaBroadcastBundle(Context context, String category, Bundle bundle) {
			
			// Nothing is sent unless UPA_ENABLED is set and getUninstallListenerVersion returns
			// exactly 0.
			if (ConfigManager.getInstance(context).getBooleanConfig(
					Configuration.UPA_ENABLED)) {
				int UpaVer = CommonPhoneUtils
						.getUninstallListenerVersion(context);
				if (UpaVer != -1 && UpaVer == 0) {
					Intent intent = QuaveVexIntents.fromIntentString(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
							.createIntent(context);
					// The data URI is the category followed by "list", and the bundle's extras
					// travel with it.
					intent.setData(Uri
							.parse(category
									+ "list"));
					intent.putExtras(bundle);
					context.sendBroadcast(intent);
				}
			}
		}

		// Helper function for UPA; sends the intent with the category and sub category appended
		public static void sendUpaBroadcast(Context context, String category, String subCategory) {
			if(ConfigManager.getInstance(context).getBooleanConfig(Configuration.UPA_ENABLED)){
				int UpaVer = CommonPhoneUtils.getUninstallListenerVersion(context);
				if(UpaVer != -1 && UpaVer == 0){
					Intent intent = QuaveVexIntents.fromIntentString(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
							.createIntent(context);
					// The data URI is the category and sub-category joined with no separator, so
					// callers must include any separator themselves.
					intent.setData(Uri.parse(category + subCategory));
					context.sendBroadcast(intent);
				}
			}
		}
		
		/**
		 * Android API level 17 changes
		 * */
		@SuppressLint("NewApi")
		public static void setDrawableIds(TextView v, int drawableStart, int drawableTop, int drawableEnd, int drawableBottom){
			// From API 17 the relative form is used so start and end drawables swap sides in
			// right-to-left layouts; older levels place start on the left and end on the right.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				v.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
			}
		}
		
		@SuppressLint("NewApi")
		/**
		 * Android API level 17 changes
		 * */
		public static void setDrawables(TextView v, Drawable drawableStart, Drawable drawableTop, Drawable drawableEnd, Drawable drawableBottom){
			// Same split as setDrawableIds, for Drawable objects instead of resource ids.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				v.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);
			}
		}
		
		/**
		 * Empties the directory tree but never deletes aDir itself; a null directory or an
		 * unreadable listing does nothing.
		 */
		public static void deleteRecursively(File aDir) {
			if (aDir != null) {
				File[] lFiles = aDir.listFiles();
				if (lFiles != null) {
					for (File temp : lFiles) {
						if (temp != null) {
							if (temp.isDirectory()) {
								deleteRecursively(temp);
								// A subdirectory is deleted after its contents; when a kept file
								// remains inside, File.delete returns false and the directory
								// stays without any error.
								temp.delete();
							} else {
								// TODO remove this temp fix once new cache
								// policy is implemented
								if (temp.getName().startsWith("Analytics")
										|| temp.getName().startsWith(
												"MMSBrandingID")) {
									// Files whose names start with "Analytics" or "MMSBrandingID"
									// are kept at every depth.
									continue;
								}
								temp.delete();
							}
						}
					}
				}
			}

		}
		
		public static void setForcedFlag( boolean aVal )
		{
			// Only stores the value; getForcedFlag returns it.
			forcedFlag = aVal;
		}	
		
		public static boolean isSdCardMounted() 
		{
			// Only MEDIA_MOUNTED counts; a card mounted read-only reports a different state and
			// gives false.
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
		}
		
		public static boolean isFastMobileNetwork(int networkType, int networkSubType) {
			// Every case in the inner switch returns, so control never falls through from
			// TYPE_MOBILE into the TYPE_WIFI case; any other network type is treated as slow.
			switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
				switch (networkSubType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return false; // ~ 14-64 kbps
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					return true; // ~ 400-1000 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					return true; // ~ 600-1400 kbps
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return false; // ~ 100 kbps
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					return true; // ~ 2-14 Mbps
				case TelephonyManager.NETWORK_TYPE_HSPA:
					return true; // ~ 700-1700 kbps
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					return true; // ~ 1-23 Mbps
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return true; // ~ 400-7000 kbps
				// The API level notes mark constants that need that level at runtime; on older
				// devices such subtypes are not reported.
				case TelephonyManager.NETWORK_TYPE_EHRPD: // API level 11
					return true; // ~ 1-2 Mbps
				case TelephonyManager.NETWORK_TYPE_EVDO_B: // API level 9
					return true; // ~10Mbps
				case TelephonyManager.NETWORK_TYPE_HSPAP: // API level 13
					return true; // ~ 10-20 Mbps
				case TelephonyManager.NETWORK_TYPE_IDEN: // API level 8
					return false; // ~25 kbps 
				case TelephonyManager.NETWORK_TYPE_LTE: // API level 11
					return true; // ~ 10+ Mbps
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					return false;
				}
			case ConnectivityManager.TYPE_WIFI:
				return true;
			default:
				return false;
			}
		}
		
		public static boolean isNetworkConnected(Activity aActivity) {
			ConnectivityManager cm =
					(ConnectivityManager) aActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = false;
			// Requires the network to be available and its state to be CONNECTED; CONNECTING or
			// SUSPENDED give false.
			if (activeNetwork != null && activeNetwork.isAvailable()) {
				State state = activeNetwork.getState();
				if (state != null && state == State.CONNECTED) {
					isConnected = true;
				}
			}
			return isConnected;
		}

		public static boolean hasValidImsi(Context context) {
			TelephonyManager tm = (TelephonyManager) context .getSystemService(Context.TELEPHONY_SERVICE);
			if (LogFacade.isLoggable("PhoneUtils", 3)) {
				LogFacade.debug("PhoneUtils", "Phone Type = "+ tm.getPhoneType());
			}
			// Only CDMA phones can return true, and only when the SIM state is ABSENT yet getImsi
			// returns more than two characters; every other case is false.
			if (tm.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA) {
				if (LogFacade.isLoggable("PhoneUtils", 3)) {
					LogFacade.debug("PhoneUtils", "Sim State = "+ tm.getSimState());
				}
				if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					// The sim state is reported absent here, so check whether an IMSI is available anyway
					String imsi = getImsi(context);
					if (LogFacade.isLoggable("PhoneUtils", 3)) {
						LogFacade.debug("PhoneUtils", "IMSI = " + imsi);
					}
					if (imsi != null && imsi.length() > 2) {
						return true;
					} else {
						return false;
					}

				}
				return false;
			} else {
				return false;
			}
		}
		
		public static boolean isPackageInstalled(Context aContext,
		String aPackageName) {
			// Scans every installed application and compares package names ignoring case, stopping
			// at the first match.
			boolean lPackageInstalled = false;

			// Get a full list of app packages
			List<ApplicationInfo> lApps = aContext.getPackageManager()
			.getInstalledApplications(0);

			for (int i = 0; i < lApps.size(); i++) {
				// Some app packages are reported with caps, while others aren't
				// We make the compare case-insensitive
				if (lApps.get(i).packageName.toLowerCase().equals(
				aPackageName.toLowerCase())) {
					lPackageInstalled = true;
					break;
				}
			}

			return lPackageInstalled;
		}
		
		/**
		 * The TelephonyManager roaming flag wins; otherwise the network and SIM operator codes are
		 * compared, and when either is empty the caller's default is returned.
		 */
		public static boolean isDeviceRoaming(Context aContext, boolean aDefaultIsRoaming) 
		{
			LogFacade.debug("PhoneUtils","isDeviceRoaming");
			TelephonyManager lTM = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
			boolean lRoaming = aDefaultIsRoaming;
			if (lTM.isNetworkRoaming()) { // see if this is the device
				// that reported it is
				LogFacade.debug("PhoneUtils","TelephonyManager reports that device is roaming.");
				lRoaming = true;
			} else {
				String lNetworkMccMnc = lTM.getNetworkOperator();
				if (TextUtils.isEmpty(lNetworkMccMnc)) {
					LogFacade.warn(
							"PhoneUtils",
							"MCC+MNC of network is not available. "
							+ "Using default that device is "
							+ (aDefaultIsRoaming ? "roaming"
									: "not roaming") + ".");
				} else {
					String lSimMccMnc = lTM.getSimOperator();
					
					if( TextUtils.isEmpty(lSimMccMnc) )
					{
						LogFacade.warn(
								"PhoneUtils",
								"MCC+MNC of SIM is not available. "
								+ "Using default that device is "
								+ (aDefaultIsRoaming ? "roaming"
										: "not roaming") + ".");
					}
					else
					{
						// For example network "310260" and SIM "310260" give not roaming, while
						// network "234010" with SIM "310260" gives roaming.
						if (lNetworkMccMnc.equals(lSimMccMnc)) {
							LogFacade.debug("PhoneUtils",
							"Network matches SIM so device is not roaming.");
							lRoaming = false;
						} else {
							LogFacade.debug("PhoneUtils",
							"Network does not match SIM so device is roaming.");
							lRoaming = true;
						}
					}
				}
			}
			return lRoaming;
		}
		
		public static boolean startsWithZero(String msisdn) {
			// Null or empty input gives false.
			if (msisdn != null && msisdn.length()>0 && msisdn.charAt(0) == '0') 
				return true;
			return false;
		}
		
		public static boolean isValidPhoneNumber(String phoneNumber,
				String countryCode) {

			// The length limits of 7 to 14 apply to the raw number, dashes included; dashes are
			// removed only for the global-number check, which sees the country code prefixed to
			// the number.
			if (TextUtils.isEmpty(phoneNumber) == false
					&& (phoneNumber.length() >= 7)
					&& (phoneNumber.length() <= 14)
					&& (PhoneNumberUtils.isGlobalPhoneNumber(countryCode
							+ phoneNumber.replaceAll("-", ""))
					)
			)
						return true;
					else
						return false;
		}
		
		public static String getBannerUrl(Context context) {
			// Defaults to the uptrade page URL and switches to the expired or about-to-expire URL
			// from the subscription type and expiry time.
			JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(
					context);
			ConfigManager configMgr = ConfigManager.getInstance(context);

			String bannerUrl = configMgr.getStringConfig(ConfigManager.Configuration.UPTRADE_PAGE_URL);
			// Subscription type 2 is what this code treats as expired.
			boolean isExpired = (2 == junkFilouDelegate
					.getSubscriptionType2());

			long currentTimeInMs = System.currentTimeMillis();
			long subscriptionExpiryTimeInMs = junkFilouDelegate.getSubscriptionExpiryTime2();
			long remainingTimeInMs = subscriptionExpiryTimeInMs - currentTimeInMs;
			long remainingDays = 1;

			// Remaining time is rounded up to whole days, so 1.5 days (129600000 ms) counts as 2
			// and one millisecond counts as 1; a past or current expiry keeps the default of 1.
			if (0 < remainingTimeInMs) {
				// rounded up to whole days
				remainingDays = (remainingTimeInMs + 86400000L - 1) / (86400000L);
			}

			// With the default of 1 day, an already expired time is about to expire whenever the
			// configured check day is 1 or more.
			boolean isAboutToExpire = (remainingDays <= configMgr.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY));


			// The expired URL takes precedence over the about-to-expire URL when both conditions
			// hold.
			if (isExpired) {
				bannerUrl = configMgr
						.getStringConfig(ConfigManager.Configuration.EXPIRED_BANNER_CLICK_URL);
			} else if (isAboutToExpire) {
				bannerUrl = configMgr
						.getStringConfig(ConfigManager.Configuration.ABOUT_TO_EXPIRE_BANNER_CLICK_URL);
			}

			return bannerUrl;
		}
		

		/**
		 * Uses the same rounding as getBannerUrl, so a past expiry counts as 1 remaining day and
		 * is due whenever the configured check day is at least 1.
		 */
		public static boolean isRenewalDue(Context context) {
			JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(
					context);
			ConfigManager configMgr = ConfigManager.getInstance(context);

			long currentTimeInMs = System.currentTimeMillis();
			long subscriptionExpiryTimeInMs = junkFilouDelegate.getSubscriptionExpiryTime2();
			long remainingTimeInMs = subscriptionExpiryTimeInMs - currentTimeInMs;
			long remainingDays = 1;

			if (0 < remainingTimeInMs) {
				// rounded up to whole days
				remainingDays = (remainingTimeInMs + 86400000L - 1) / (86400000L);
			}

			boolean isAboutToExpire = (remainingDays <= configMgr.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY));
			return isAboutToExpire;
		}
		
		private static String getSimSerialSuffix(Context context)
		{
			String lSimSerialSuffix = null;

			String lSimSerialNumber = getSimSerialNumber2(context);
			if (LogFacade.isLoggable("PhoneUtils", 3)) {
				LogFacade.debug("PhoneUtils", "Serial number found - "
						+ lSimSerialNumber);
			}
			// Serials shorter than 19 characters yield null; for a 20-character serial the suffix
			// is the 7 characters from index 12 up to, but not including, the last character.
			if (lSimSerialNumber != null && lSimSerialNumber.length() >= 19) {
				lSimSerialSuffix = lSimSerialNumber.substring(12,
						lSimSerialNumber.length() - 1);
				if (LogFacade.isLoggable("PhoneUtils", 3)) {
					LogFacade.debug("PhoneUtils", "SIM Serial number part - "
							+ lSimSerialSuffix);
				}
			}

			return lSimSerialSuffix;
		}
		
		private static String getSimSerialNumber2(Context aContext) {
			TelephonyManager lTm = (TelephonyManager) aContext
			.getSystemService(Context.TELEPHONY_SERVICE);
			String lSimSerialNumber = lTm.getSimSerialNumber();
			// An empty serial is turned into null so callers need to test only for null.
			if (lSimSerialNumber != null && lSimSerialNumber.length() == 0) {
				lSimSerialNumber = null;
			}
			if (LogFacade.isLoggable("PhoneUtils", 3))
				LogFacade.debug("PhoneUtils", "SIM Serial - " + lSimSerialNumber);
			return lSimSerialNumber;
		}

		/**
		 * Like resolveMcc but without the roaming check and always with the locale fallback; any
		 * exception leaves the MCC read so far, possibly empty.
		 */
		public static String getMcc(Context aContext)
		{
			String lMcc = "";
			try
			{
				TelephonyManager lTm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
				String lMccMnc = lTm.getNetworkOperator();
				// The operator string is MCC followed by MNC, so more than three characters are
				// needed to trust the first three as MCC.
				if (lMccMnc != null && lMccMnc.length() > 3) {
					lMcc = lMccMnc.substring(0, 3); // For CDMA this is null, so the reported MCC is 000.
				}
				//Cdma phones may not return anything, try getting it through IMSI
				if (lMcc.equals("") || lMcc.equals("000"))
				{
					LogFacade.debug("PhoneUtils", "CDMA phone and MCC returned was blank");
					String lImsi = getImsi(aContext);
					LogFacade.debug("PhoneUtils", "Trying to get MCC from IMSI");
					if (lImsi != null && lImsi.length() > 3) 
					{
						lMcc = lImsi.substring(0, 3);
					}
					else			//If still its not found, guess based on default Locale
					{
						Locale lLocale = Locale.getDefault();					
						lMcc = CommonPhoneUtils.getMccForLocale(lLocale);
					}
					if (LogFacade.isLoggable("PhoneUtils", 3))
						LogFacade.debug("PhoneUtils","MCC from IMSI = "+ lMcc);				
				}
			}
			catch(Exception ex)
			{
				LogFacade.warn("PhoneUtils", "Exception thrown getMCC",ex);
			}
			return lMcc;
		}
		
		/**
		 * Returns the Installed Applications Version Name for the given package name
		 * @param context The SystemContext
		 * @param packageName The complete Package Name
		 * @return The Version Name on the Installed Applications
		 */
		public static String getInstalledAppVersionName(Context context, String packageName)
		{
			PackageInfo lPackInfo = getInstalledPackageInfo(context, packageName);
			String lVersion = "";
			
			if( lPackInfo != null )
			{
				// Empty when the package is not installed, since getInstalledPackageInfo returns
				// null then.
				lVersion = lPackInfo.versionName;
			}
			
			return lVersion;
		}
		
		public static String getVersionAndSkuInfo(Context context, boolean refresh) {
			// The cached string looks like "ver:<name>|sku:<pair>|"; later changes to either value
			// show only after a call with refresh set.
			if (versionInfoBuffer == null || refresh){
				versionInfoBuffer = new StringBuffer();
				versionInfoBuffer.append("ver:").append(getVersionName(context)).append("|");
				versionInfoBuffer.append("sku:").append(ConfigManager.getInstance(context).getStringConfig(Configuration.AFFID_SKU_PAIR_UNIFIED)).append("|");
			}
			return versionInfoBuffer.toString();
		}
		
		/**
		 * Returns the Msisdn along with the correct country code if country code is not present in the msisdn 
		 * @param msisdn 
		 * @param ccode CountryCode
		 */		
		public static String formatMsisdnWithCountryCode(String msisdn, String ccode){
			// Returns the input unchanged when it is empty, already starts with "+", or the
			// country code is the text "null" or shorter than two characters; ccode is expected to
			// carry its own leading "+".
			if(msisdn==null || msisdn.length()==0 || msisdn.charAt(0)=='+' || ccode.equals("null") || ccode.length()<2)
				return msisdn;
			//Normal case, not starting with country code
			if(!msisdn.startsWith(ccode.substring(1))){
				if(msisdn.charAt(0)=='0') msisdn=msisdn.substring(1);
				msisdn=ccode+msisdn;
			}else{
				// Example with "+61": "610412345678" becomes "+610412345678", then the zero right
				// after the code is dropped, giving "+61412345678".
				msisdn="+"+msisdn;
				//If the user inserted zero after country code, take care
				if(msisdn.length()>ccode.length() && msisdn.charAt(ccode.length())=='0') msisdn=ccode+msisdn.substring(ccode.length()+1);
				if (LogFacade.isLoggable("PhoneUtils", 3)) {
					LogFacade.debug("PhoneUtils", "Formatted number = "+msisdn);
				}
			}
			return msisdn;		
		}
    
		    
	    public static void setFallbackFlag( boolean aVal )
		{
			// Only stores the value; getFallbackFlag returns it.
			fallbackFlag = aVal;
		}

		/**
		 * @return the forced flag
		 */
		public static boolean getForcedFlag( )
		{
			return forcedFlag;
		}  
	    
		/**
		 * Checks that the msisdn, without dashes, starts with '+' followed by digits only
		 * and has a length between 9 and 19.
		 * @return boolean true if the msisdn is valid
		 */
		public static boolean isValidMsisdn(String msisdn)
		{
			boolean isvalidMsisdn = false;
			String lMsisdn = msisdn.replace("-", "");
			// After removing dashes the number must be 9 to 19 characters and start with "+"; for
			// example "+61412345678" has 12 and passes.
			if(lMsisdn.length() >= 9 && lMsisdn.length()<=19 && lMsisdn.charAt(0) == '+')
			{
				try
				{
					// Parsing the part after the plus as a long rejects letters and other symbols;
					// 18 digits, the most allowed, still fit in a long.
					Long.parseLong(lMsisdn.substring(1, lMsisdn.length()));
					isvalidMsisdn = true;
				}
				catch(Exception ex){}  // msisdn is alphanumeric
				
			}
			return isvalidMsisdn;
		}    
	    
		  
	    /**
		 * @return the fallback flag
		 */
		public static boolean getFallbackFlag( )
		{
			return fallbackFlag;
		}

	    
		public static String getSimMccMnc(Context context) {
			String lSimMccMnc = null;
			try {
				TelephonyManager lTm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Returns whatever the SIM reports, possibly null or empty; only a thrown
				// exception is mapped to null.
				lSimMccMnc = lTm.getSimOperator();
			} catch (Exception e) {
				lSimMccMnc = null;
				LogFacade.verbose("PhoneUtils",
						"MCC+MNC from IMSI not retrieved. Exception",
						e);
			}
			return lSimMccMnc;
		}

		public static String formatWithDialPrefix( Context aContext, String aPresent )
		{
			String lMcc = CommonPhoneUtils.getMccWithLocaleFallback(aContext);

			if (lMcc == null) lMcc = ""; // for some CDMA phones which are returning null!!!

			// aPresent must be non-empty, since its first character is read; a leading plus is
			// removed before the plus is added back below.
			if (aPresent.charAt(0) == '+') aPresent = aPresent.substring(1);       

			// For an MCC in nationalDialPrefixes the stored prefix is returned instead of the
			// number; any other MCC gives "+" followed by the number.
			if (nationalDialPrefixes.get(lMcc) != null) return (String) nationalDialPrefixes.get(lMcc);
			else return "+"+aPresent;
		}

		public static String getCountryCallingCode(String lMcc)
		{
			// The flag is set before the tables are filled, and the same flag guards
			// getDialCountryCode, so whichever of the two runs first loads both tables once.
			if( countryTablesLoaded == false )
			{
				countryTablesLoaded = true;
				initCountryCallingCodes();
				initLocaleMccs();
			}
			
		    String ret = (String) countryCallingCodes.get(lMcc);
		    // An MCC missing from the table gives an empty string, never null.
		    if (ret == null || ret.equals("")) {
		        if (LogFacade.isLoggable("PhoneUtils", 3))
		        	LogFacade.debug("PhoneUtils","Invalid MCC "+lMcc);
		        ret = "";
		    }

		    return ret;
		}
		
		private static boolean countryTablesLoaded = false;
		
		
		public static void registerScreenReceiver(Context pContext,boolean isWhiteListedDeviceRestarted)
		{
			// Only on SDK 8 and above; when isWhiteListedDeviceRestarted is set the monitoring
			// service is started right away, whether or not a receiver exists.
			if (CommonPhoneUtils.getOsVersion(pContext)>= 8) 
			{
				if(isWhiteListedDeviceRestarted)
					pContext.startService(QuaveVexIntents.MONITORING_SERVICE.createIntent(pContext));
				// A receiver is created and registered only once; while screenOnReceiver is set,
				// later calls register nothing new.
				if(screenOnReceiver==null)
				{
					LogFacade.debug("PhoneUtils","register receiver");
					screenOnReceiver = new BroadcastReceiver() 
					{
						@Override
						public void onReceive(Context context, Intent intent) {
							if(intent!=null)
							{
								// Every screen-on broadcast starts the monitoring service again;
								// startService on a running service only delivers another start to
								// it.
								context.startService(QuaveVexIntents.MONITORING_SERVICE.createIntent(context));
							}
						}
					};
					IntentFilter onfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
					pContext.registerReceiver(screenOnReceiver, onfilter);
				}
			}
		}
		
		public static int getBatteryLevel()
		{
			// Logs an error when no receiver is registered but still returns the stored value,
			// which stays -1 until a battery broadcast arrives.
			if (batteryReceiver == null)
				LogFacade.error("PhoneUtils","register for battery monitor");
			return batteryLevel;
		}
		
		/**
		 * Creates an intent that opens an external link 
		 * @param context
		 * @param url website address
		 * @return
		 */
		
		public static Intent createViewIntent(Context context, String url) {
			Intent lIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the intent be started from a non-Activity context such as a service.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lIntent.setData(Uri.parse(url)); 
			return lIntent;
		}
		
		public static String getMccWithStoredFallback(Context context){
			
			// Resolves without the locale fallback, so the stored value is used before any locale
			// guess.
			String lMcc = resolveMcc(context, false);
			
			// A resolved three-character MCC is written to StateManager only when it differs from
			// the stored one, saving a write on each call.
			if(!TextUtils.isEmpty(lMcc) && lMcc.length()==3){
				//Remember the resolved MCC in preference
				if(!lMcc.equalsIgnoreCase(StateManager.getInstance(context).getLastMccFromImsi())){
					StateManager.getInstance(context).setLastMccFromImsi(lMcc);
				}
			}
			else{
				//Try to fall back to last one stored in preference
				lMcc = StateManager.getInstance(context).getLastMccFromImsi();
			}
			
			//If nothing found get MCC based on default Locale
			if(TextUtils.isEmpty(lMcc) || lMcc.length()!=3){
				// Reached when neither the live sources nor the stored value give a
				// three-character MCC.
				Locale lLocale = Locale.getDefault();					
				lMcc = CommonPhoneUtils.getMccForLocale(lLocale);
			}
			
			return lMcc;
		}
		
		/**
		 * Returns the emergency numbers for the given MCC, separated by ';'
		 * @param aMcc
		 * @return
		 */
		public static String getEmergencyNumbers(String aMcc)
		{
			// The table is built on the first call and kept for the life of the process.
			if(emergencyNumbers == null)
			{
				emergencyNumbers = new HashMap<String, String>();
				emergencyNumbers.put("289", "995");
				emergencyNumbers.put("412", "119;102");
				emergencyNumbers.put("276", "127;128;129;126;112");
				emergencyNumbers.put("603", "17;14");
				emergencyNumbers.put("213", "118;110");
				emergencyNumbers.put("631", "118;110");
				emergencyNumbers.put("344", "999");
				emergencyNumbers.put("722", "100;101;107");
				emergencyNumbers.put("283", "103");
				emergencyNumbers.put("505", "000");
				emergencyNumbers.put("232", "122;112;128;133;140;141;142;144;147");
				emergencyNumbers.put("400", "01;02;03");
				emergencyNumbers.put("426", "999");
				emergencyNumbers.put("470", "199;9555555;8665513");
				emergencyNumbers.put("342", "511;311;211");
				emergencyNumbers.put("257", "101;102;103");
				emergencyNumbers.put("206", "101;100;110;106;112");
				emergencyNumbers.put("402", "110;113");
				emergencyNumbers.put("736", "110;118");
				emergencyNumbers.put("218", "122;123;124");
				emergencyNumbers.put("652", "997");
				emergencyNumbers.put("724", "190;192;193");
				emergencyNumbers.put("348", "999");
				emergencyNumbers.put("528", "991;993;995");
				emergencyNumbers.put("284", "150;160;166;112");
				emergencyNumbers.put("642", "117;118");
				emergencyNumbers.put("456", "119;118;117");
				emergencyNumbers.put("625", "130;131;132");
				emergencyNumbers.put("622", "17;18");
				emergencyNumbers.put("730", "131;132;130");
				emergencyNumbers.put("460", "120;119;110");
				emergencyNumbers.put("732", "123");
				emergencyNumbers.put("548", "996;998;999");
				emergencyNumbers.put("612", "110;111;170;180");
				emergencyNumbers.put("219", "112;192;193;194;195;1987");
				emergencyNumbers.put("368", "26811");
				emergencyNumbers.put("230", "158;150;155;112;156");
				emergencyNumbers.put("238", "112");
				emergencyNumbers.put("278", "112");
				emergencyNumbers.put("638", "351351;18;17");
				emergencyNumbers.put("366", "999");
				emergencyNumbers.put("740", "131;101");
				emergencyNumbers.put("602", "123;180");
				emergencyNumbers.put("248", "110;112");
				emergencyNumbers.put("636", "91;92;93");
				emergencyNumbers.put("542", "9170");
				emergencyNumbers.put("244", "112");
				emergencyNumbers.put("208", "15;18;17;112;115;119;116000;114");
				emergencyNumbers.put("742", "15;18;17");
				emergencyNumbers.put("547", "15;18;17");
				emergencyNumbers.put("628", "13001399;18;1730");
				emergencyNumbers.put("607", "16;17;18");
				emergencyNumbers.put("282", "022");
				emergencyNumbers.put("262", "110;112");
				emergencyNumbers.put("620", "191;192;193");
				emergencyNumbers.put("266", "190;199");
				emergencyNumbers.put("202", "100;166;199;1591;108;109;171;197;112");
				emergencyNumbers.put("340", "0590820059;0590897717;0590913939");
				emergencyNumbers.put("535", "912;913");
				emergencyNumbers.put("704", "125;128;122;123;110;120");
				emergencyNumbers.put("738", "912;913");
				emergencyNumbers.put("372", "114;118");
				emergencyNumbers.put("708", "119;198;195");
				emergencyNumbers.put("454", "999");
				emergencyNumbers.put("216", "104;105;107;112");
				emergencyNumbers.put("274", "112");
				emergencyNumbers.put("404", "100;101;102");
				emergencyNumbers.put("405", "100;101;102");
				emergencyNumbers.put("510", "110;113;118;119");
				emergencyNumbers.put("432", "110;115;125");
				emergencyNumbers.put("418", "110;115;125");
				emergencyNumbers.put("272", "999;112");
				emergencyNumbers.put("425", "100;101;102");
				emergencyNumbers.put("222", "113;115;118;112");
				emergencyNumbers.put("338", "110;119");
				emergencyNumbers.put("441", "110;119");
				emergencyNumbers.put("440", "110;119");
				emergencyNumbers.put("416", "191;192;193");
				emergencyNumbers.put("401", "03");
				emergencyNumbers.put("639", "999");
				emergencyNumbers.put("545", "994");
				emergencyNumbers.put("467", "119");
				emergencyNumbers.put("450", "119;122;113;125;127;111;118");
				emergencyNumbers.put("437", "103");
				emergencyNumbers.put("457", "195;212703;191");
				emergencyNumbers.put("247", "01;02;03;110;112;113;04;114");
				emergencyNumbers.put("415", "140;175;125;999");
				emergencyNumbers.put("651", "121;122;123;124");
				emergencyNumbers.put("606", "193");
				emergencyNumbers.put("295", "177;144");
				emergencyNumbers.put("246", "112;01;02;03");
				emergencyNumbers.put("270", "113;112");
				emergencyNumbers.put("455", "318;999");
				emergencyNumbers.put("294", "194;193;192");
				emergencyNumbers.put("646", "117;118");
				emergencyNumbers.put("650", "997;998;999");
				emergencyNumbers.put("502", "999;994");
				emergencyNumbers.put("472", "102;119;999");
				emergencyNumbers.put("610", "15;17;18");
				emergencyNumbers.put("551", "625;4111;8666");
				emergencyNumbers.put("609", "117;118");
				emergencyNumbers.put("617", "999;114;115");
				emergencyNumbers.put("334", "065;066;068");
				emergencyNumbers.put("259", "901;902;903");
				emergencyNumbers.put("212", "17;15;18;115");
				emergencyNumbers.put("428", "101;102;103");
				emergencyNumbers.put("297", "94");
				emergencyNumbers.put("354", "999");
				emergencyNumbers.put("604", "15;19");
				emergencyNumbers.put("643", "117;198;119");
				emergencyNumbers.put("414", "191;199");
				emergencyNumbers.put("649", "2032276;2032270;1011");
				emergencyNumbers.put("429", "100;101;103");
				emergencyNumbers.put("204", "112");
				emergencyNumbers.put("546", "17;18");
				emergencyNumbers.put("530", "111");
				emergencyNumbers.put("710", "115;118;128");
				emergencyNumbers.put("621", "199");
				emergencyNumbers.put("242", "110;113");
				emergencyNumbers.put("422", "999");
				emergencyNumbers.put("410", "115;16;15;1122");
				emergencyNumbers.put("423", "100;101");
				emergencyNumbers.put("537", "110;000");
				emergencyNumbers.put("716", "116");
				emergencyNumbers.put("515", "117");
				emergencyNumbers.put("260", "999;998;997;112");
				emergencyNumbers.put("268", "112;115;117");
				emergencyNumbers.put("280", "112;199");
				emergencyNumbers.put("427", "999");
				emergencyNumbers.put("647", "15;18;17");
				emergencyNumbers.put("226", "112");
				emergencyNumbers.put("308", "17;15;18");
				emergencyNumbers.put("292", "113;115;118");
				emergencyNumbers.put("420", "997;998;999");
				emergencyNumbers.put("633", "999");
				emergencyNumbers.put("619", "999;019");
				emergencyNumbers.put("525", "995;999");
				emergencyNumbers.put("231", "150;155;158;112");
				emergencyNumbers.put("293", "113;112;122;128;133;140;141;142;144;147");
				emergencyNumbers.put("540", "999");
				emergencyNumbers.put("655", "10177;10111;112;1022;1011;083-1999;0800-111-990");
				emergencyNumbers.put("214", "112;062;091;061;080;092");
				emergencyNumbers.put("413", "110;111;118;119");
				emergencyNumbers.put("746", "115");
				emergencyNumbers.put("653", "999");
				emergencyNumbers.put("240", "112");
				emergencyNumbers.put("228", "114;118;117");
				emergencyNumbers.put("466", "110;119");
				emergencyNumbers.put("436", "03");
				emergencyNumbers.put("640", "999");
				emergencyNumbers.put("520", "1669;199;191");
				emergencyNumbers.put("615", "101");
				emergencyNumbers.put("374", "990;999");
				emergencyNumbers.put("605", "190;197;198");
				emergencyNumbers.put("286", "110;155");
				emergencyNumbers.put("438", "03");
				emergencyNumbers.put("376", "999");
				emergencyNumbers.put("641", "999");
				emergencyNumbers.put("255", "102;103;101;104");
				emergencyNumbers.put("424", "998;999");
				emergencyNumbers.put("430", "158;155;150;156");
				emergencyNumbers.put("235", "999;112");
				emergencyNumbers.put("234", "999;112");
				emergencyNumbers.put("434", "03");
				emergencyNumbers.put("734", "171");
				emergencyNumbers.put("452", "115;114;113");
				emergencyNumbers.put("421", "191;194");
				emergencyNumbers.put("645", "991;993;999");
				emergencyNumbers.put("648", "994;993;995;999");
			}
			String lNumbers = emergencyNumbers.get(aMcc);
			// Known MCCs get "112;" in front of their own list, so "505" gives "112;000"; unknown
			// or null MCCs get "911;112".
			return lNumbers == null ? "911;112" : "112;" + lNumbers;
		}
		
		/*	Unregister from screen broadcasts	*/
		public static void unregisterScreenReceiver(Context lContext,boolean isWhiteListedDeviceRestarted)
		{
				
				DeviceManager dm = DeviceManager.getInstance(lContext);
				// While device admin is active nothing is stopped or unregistered, so the receiver
				// and the service stay in place.
				if (dm.isAdminActive())
				{
					LogFacade.debug("PhoneUtils","can't deregister device admin is enabled");
				}
				else
				{
					if(isWhiteListedDeviceRestarted)
						lContext.stopService(QuaveVexIntents.MONITORING_SERVICE.createIntent(lContext));
					// The receiver is unregistered through the context passed here, which must be
					// one the receiver was registered with or the system throws.
					if(screenOnReceiver!=null)
					{
						LogFacade.debug("PhoneUtils","de register receiver");
						lContext.unregisterReceiver(screenOnReceiver);
						screenOnReceiver = null;
					}
				}
			
		}
			
		public static String getMccWithLocaleFallback(Context context){
			// Same as resolveMcc with the locale fallback allowed, so the result is empty only
			// when an exception is thrown.
			return resolveMcc(context, true);
		}

		/**
		 * Start an external application Activity for the given uri,
		 * e.g. "sms:...", "tel:..." or a web link
		 * @param context The SystemContext
		 * @param htmlText the uri to open
		 */
		public static void startDialActivity(Context context,String htmlText)
		{
				// Null or empty input is ignored; any other string is opened through an
				// ACTION_VIEW intent, so the scheme decides which app handles it.
				if(htmlText != null && !htmlText.equals("")) 
				{
					context.startActivity(createViewIntent(context,htmlText));
				}
		}
		
		
				
		/**
		 * Uses reflection on hidden platform APIs: the three disable bits are read from View and
		 * passed to StatusBarManager.disable; any missing field or method is caught and only
		 * logged.
		 */
		public static void freezeStatusBar(Context context, boolean disable) 
		{
			LogFacade.debug("PhoneUtils","freezeStatusBar called for LG device with flag: "+disable);
			try {
				Class<?> ccView = Class.forName("android.view.View");
				int mViewStatusBarExpandBit = 0;
				int mViewStatusBarRecentBit = 0;
				int mViewStatusBarHomeBit = 0;
				
				// The bit values are looked up only when disabling; enabling passes flags of 0,
				// which clears all disable bits.
				if(true == disable){
					Field fViewStatusBarRecent = ccView.getField("STATUS_BAR_DISABLE_RECENT");
					mViewStatusBarRecentBit = fViewStatusBarRecent.getInt(null);
					Field fViewStatusBarExpanded = ccView.getField("STATUS_BAR_DISABLE_EXPAND");
					mViewStatusBarExpandBit = fViewStatusBarExpanded.getInt(null);
					Field fViewStatusBarHome = ccView.getField("STATUS_BAR_DISABLE_HOME");
					mViewStatusBarHomeBit = fViewStatusBarHome.getInt(null);
				}
				// The status bar service object is fetched once and cached in a static field under
				// statusBarLock, so later calls reuse the same object.
				synchronized (statusBarLock) 
				{
					if(statusBarService == null){
						statusBarService = context.getApplicationContext().getSystemService("statusbar");
					}
				}
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				Method method = statusbarManager.getMethod("disable",new Class[] { int.class });
				method.setAccessible(true);
				int flags = mViewStatusBarHomeBit|mViewStatusBarRecentBit|mViewStatusBarExpandBit;
				// Calls are serialised on the cached service object so concurrent freeze and
				// unfreeze requests do not interleave.
				synchronized (statusBarService) {
					method.invoke(statusBarService, flags);
				}
				LogFacade.debug("PhoneUtils"," freezeStatusBar ****** statusBarFreeze : statuc expand "+((true == disable)?"disable":"enable"));
			} catch (Exception e) {
				LogFacade.debug("PhoneUtils","freezeStatusBar exit with exception: "+ e.getMessage());
			}
			
			LogFacade.debug("PhoneUtils","freezeStatusBar exit");
		}
		
		/**
		 * Guards only the lazy lookup of statusBarService, not the disable call.
		 */
		private static Object statusBarLock = new Object();
		/*	We'll keep status bar manager object here just to check that nothing else disables status bar	*/
		private static Object statusBarService = null;
		public static boolean isAmazonDevice()
	    {
	        // Compares Build.MANUFACTURER ignoring case.
	        return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	    }
		
		public static String getAndroidVersion()
	    {
	        return Build.VERSION.RELEASE;
	    }
		
		/**
		 * Resolves MCC from Relevant sources. Does it in the following flow.
		 * 1.) Network MCC when not roaming 2.) IMSI MCC 3.) Locale MCC, if allowed
		 * @param context
		 * @param lUseDefaultMcc pass true if you want to fallback to default mcc otherwise false.
		 * @return
		 */
		private static String resolveMcc(Context context, boolean lUseDefaultMcc){
			// Any exception is logged and returns whatever MCC was resolved before it, possibly an
			// empty string.
			String lMcc = "";
			
			try
			{
				TelephonyManager lTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = lTelephonyManager.getNetworkOperator();
				
				// The network MCC is used only when not roaming, since while roaming it names the
				// visited country; some phones report the text "null", which is rejected like a
				// real null.
				if ( networkOperator!= null && !"null".equalsIgnoreCase(networkOperator) && networkOperator.length() > 3 && isRoaming(context) == false)//some phones return null nwOp
				{				
					String lMccMnc = networkOperator;
					lMcc = lMccMnc.substring(0, 3);		// For CDMA this is null, so the reported MCC is 000.
					if (LogFacade.isLoggable("PhoneUtils", 3)) {
						LogFacade.debug("PhoneUtils", "Network Operator MCC = " + lMcc);
					}
				} 
				// "000" is treated like an empty result so the IMSI is tried next.
				if(lMcc.equals("") || lMcc.equals("000"))
				{
					LogFacade.debug("PhoneUtils", "CDMA phone and MCC returned was blank");
					String lImsi =  getImsi(context);
					LogFacade.debug("PhoneUtils", "Trying to get MCC from IMSI");
					if (lImsi != null && lImsi.length() > 3) 
					{
						// For example an IMSI starting "310260" gives "310".
						lMcc = lImsi.substring(0, 3);
						if (LogFacade.isLoggable("PhoneUtils", 3)) {
							LogFacade.debug("PhoneUtils", "IMSI MCC = " + lMcc);
						}
					}
					else			//If still its not found, guess based on default Locale
					{	
						// Only callers allowing the default get a locale guess;
						// getMccWithStoredFallback passes false so it can try its stored MCC
						// first.
						if(lUseDefaultMcc){
							Locale lLocale = Locale.getDefault();					
							lMcc = CommonPhoneUtils.getMccForLocale(lLocale);
							
							if (LogFacade.isLoggable("PhoneUtils", 3)) {
								LogFacade.debug("PhoneUtils","Locale MCC = " + lMcc);
							}
						}						
						else{
							lMcc = "";
							if (LogFacade.isLoggable("PhoneUtils", 3)) {
								LogFacade.debug("PhoneUtils","Do NOT use Locale MCC");
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				LogFacade.warn("PhoneUtils", "Exception thrown getMCC",ex);
			}
			return lMcc;
		}
		
		/**
		 * Sends the message to the contacts registered with IxsaRix as Buddies
		 * @param context
		 * @param message
		 */
		public static void notifyContacts(Context context,String message){
			StateManager sm = StateManager.getInstance(context);
			// Each buddy gets its own SMS, sent to the value at index 1 of its entry, in the order
			// StateManager returns them.
			Vector<BuddyEntry> currentBuddies = sm.getBuddies();
			int buddyCount = currentBuddies.size();
			
			for (int i=0;i<buddyCount;i++){
				SmsSender.sendSms(message, currentBuddies.elementAt(i).getValue(1), context, false, false);
			}
		}
		
		public static boolean isRoaming(Context aContext){
			// Falls back to not roaming when neither the network nor the SIM operator can be read.
			return isDeviceRoaming( aContext,false );
		}
		
		/**
		 * Returns market specific url
		 * @return
		 */
		public static String getMarketUrl()
		{
			// The caller appends the package name to the returned prefix.
			if(isAmazonDevice() == false)
			{
				return "market://details?id="; 
			}
			else
			{
				return "amzn://apps/android?p=";
			}
		}
		
		public static String getCellId(Context context)
		{
			//TODO:  Eliminate NullExceptions once we know what Device's are giving them...
			int iCID=-1;
			try {
				TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// A null or non-GSM cell location throws here; the exception is logged and the
				// cell id stays -1.
				GsmCellLocation gsmLoc = (GsmCellLocation)tMgr.getCellLocation();
				iCID = gsmLoc.getCid();
			}catch (RuntimeException e){
				LogFacade.warn("PhoneUtils", "RuntimeException thrown getCID",e);
			}catch (Exception e2){
				LogFacade.warn("PhoneUtils", "Exception thrown getCID",e2);
			}
			// -1 is turned into an empty string; any other id is returned in decimal.
			String resultHex = iCID==-1? "" : ""+iCID; 
			return resultHex;
		}
		
		public static String getInstallerPackageName2(Context appContext,String packageName) {
			// Returns null when the package was not installed through an installer; callers here
			// check with TextUtils.isEmpty.
			String initiatingPackageName = appContext.getPackageManager().getInstallerPackageName(packageName);
			if(LogFacade.isLoggable("PhoneUtils", 3)){
				LogFacade.debug("PhoneUtils", "installerPackageName = "+initiatingPackageName);
			}
			return initiatingPackageName;
		}
		
		/**
		 * Get the Operator from the system properties
		 * @return
		 */
		public static String getCdmaHomeOperator()
		{
			try
			{
				String lCdmaHomeOperator = "";
				// android.os.SystemProperties is hidden, so it is reached through reflection; get
				// is static, so the object passed to invoke is ignored.
				Class systemProperties = Class.forName("android.os.SystemProperties");
				Method systemPropertiesGet = systemProperties.getMethod("get", String.class);
				lCdmaHomeOperator = (String)systemPropertiesGet.invoke(systemProperties,"ro.cdma.home.operator.numeric");
				return lCdmaHomeOperator;
			}
			catch (NoSuchMethodError nsme) {
				LogFacade.debug("PhoneUtils", "Exception reflecting on setMode method. " + nsme.getMessage());
				
			}
			catch (Exception e) {
				LogFacade.debug("PhoneUtils", "Exception attempting to get ro.cdma.home.operator.numeric : " + e.getMessage());				
			}
			
			// Reached after any failure, so callers get an empty string rather than null.
			return "";
		}
		
		public static String getLac2(Context context) {
			//TODO:  Eliminate NullExceptions once we know what Device's are giving them...
			int iLAC=-1;
			try {
				TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				GsmCellLocation gsmLoc = (GsmCellLocation)tMgr.getCellLocation();
				// Same handling as getCellId: a null or non-GSM location is caught, and -1 becomes
				// an empty string.
				iLAC= gsmLoc.getLac();
			}catch (RuntimeException e){
				LogFacade.warn("PhoneUtils", "RuntimeException thrown getLAC",e);
			}catch (Exception e2){
				LogFacade.warn("PhoneUtils", "Exception thrown getLAC",e2);
			}
			String resultHex = iLAC==-1? "" : ""+iLAC;
			return resultHex;
		}
		
		public static String normalizeMsisdn(Context context, String msisdn)
		{
			/*
			 * Format the MSISDN based on the Country Code, with a leading '+'
			 * and without the leading zeroes.
			 */
			
			boolean bFormattedNumber = false;
			
			String lMsisdn = msisdn;
			
			// Numbers outside 9 to 19 characters give an empty string without any MCC lookup.
			if( lMsisdn != null && (lMsisdn.length() >= 9 && lMsisdn.length()<=19) )
			{
				if( lMsisdn != null )
				{
					String lMccMnc = CommonPhoneUtils.getMccWithLocaleFallback(context);
					String lCountryCode = "";
					if( lMccMnc != null && lMccMnc != "" )
					{
						// lCountryCode comes from the network-side MCC with locale fallback, while
						// lNetworkCcc below comes from the SIM MCC.
						lCountryCode = CommonPhoneUtils.getCountryCallingCode(lMccMnc);
						// Country code of the SIM MCC
						String lSimMccMnc = getSimMccMnc(context);
						String lSimMcc=""; 
						if(!TextUtils.isEmpty(lSimMccMnc)) { 
							// Without a SIM operator the SIM MCC is empty, getCountryCallingCode
							// returns "", and since every string starts with "" nothing is
							// prepended below.
							lSimMcc=lSimMccMnc.substring(0, 3);
						}
						String lNetworkCcc=CommonPhoneUtils.getCountryCallingCode(lSimMcc);
                        bFormattedNumber = true;
                        
						
						if(!lMsisdn.startsWith("+"))
						{
		                    // Numbers without a plus lose all leading zeros; numbers with a plus
		                    // lose every plus sign but keep any zeros.
		                    lMsisdn = lMsisdn.replaceAll("^0*", "");
						}
						else
						{
							lMsisdn = lMsisdn.replace("+", "");
						}
	                    // Example: "0412345678" with both codes "61" becomes "412345678", gets
	                    // "61" in front and leaves as "+61412345678"; a number already starting
	                    // with either code is left as is.
	                    if( lMsisdn.startsWith(lCountryCode) == false && lMsisdn.startsWith(lNetworkCcc) == false)
	                    {
	                    	lMsisdn = lNetworkCcc+lMsisdn ;
	                    }
  					  	lMsisdn = "+" + lMsisdn;
					}
				}
			}				
			else
			{
				lMsisdn = "";
			}
			
			// Set when the formatting branch ran, so only formatted numbers are returned and every
			// other path ends in an empty string.
			if(bFormattedNumber == false)
			{
				lMsisdn = "" ;
			}
			
			return lMsisdn;
		}
		
		/**
		 * Returns the PackageInfo for the given package name
		 * @param context The SystemContext
		 * @param packageName The complete Package Name
		 * @return The PackageInfo instance
		 */
		
		private static PackageInfo getInstalledPackageInfo(Context context,
				String packageName) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				// A missing package throws NameNotFoundException, which is logged and turns into a
				// null result.
				packageInfo = packageManager.getPackageInfo(packageName, 0);
			} catch (Exception e) {
				LogFacade.info("PhoneUtils", "Exception thrown getInstalledAppPackageInfo", e);
			}
			return packageInfo;
		}
		
		public static String getMnc(Context context)
		{
			String lMnc = "";
			try
			{
				TelephonyManager lTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String lMccMnc = lTm.getNetworkOperator();
				if (lMccMnc != null && lMccMnc.length() > 3) {
					// Everything after the three MCC digits is the MNC, so "310260" gives "260"
					// and "23415" gives "15".
					lMnc = lMccMnc.substring(3);
				}
			}
			catch(Exception ex)
			{
				LogFacade.warn("PhoneUtils", "Exception thrown getMNC ", ex);
			}
			return lMnc;
		}
		
		private static void initCountryCallingCodes() {
		    // Calling codes are stored without the plus; several MCCs can map to one code, as the
		    // United States and United Kingdom entries show.
		    countryCallingCodes.put("289","995"); // Abkhazia
		    countryCallingCodes.put("412","93"); // Afghanistan
		    countryCallingCodes.put("276","355"); // Albania
		    countryCallingCodes.put("603","213"); // Algeria
		    countryCallingCodes.put("544","1684"); //American Samoa
		    countryCallingCodes.put("213","376"); //Andorra
		    countryCallingCodes.put("631","244"); //Angola
		    countryCallingCodes.put("365","1264"); //Anguilla
		    countryCallingCodes.put("344","1268"); //Antigua and Barbuda
		    countryCallingCodes.put("722","54"); //Argentina
		    countryCallingCodes.put("283","374"); //Armenia
		    countryCallingCodes.put("363","297"); //Aruba
		    countryCallingCodes.put("505","61"); //Australia
		    countryCallingCodes.put("232","43"); //Austria
		    countryCallingCodes.put("400","994"); //Azerbaijan
		    countryCallingCodes.put("364","1242"); //Bahamas
		    countryCallingCodes.put("426","973"); //Bahrain
		    countryCallingCodes.put("470","880"); //Bangladesh
		    countryCallingCodes.put("342","1246"); //Barbados
		    countryCallingCodes.put("257","375"); //Belarus
		    countryCallingCodes.put("206","32"); //Belgium
		    countryCallingCodes.put("702","501"); //Belize
		    countryCallingCodes.put("616","229"); //Benin
		    countryCallingCodes.put("350","1441"); //Bermuda
		    countryCallingCodes.put("402","975"); //Bhutan
		    countryCallingCodes.put("736","591"); //Bolivia
		    countryCallingCodes.put("218","387"); //Bosnia and Herzegovina (Republika Srpska)
		    countryCallingCodes.put("652","267"); //Botswana
		    countryCallingCodes.put("724","55"); //Brazil
		    countryCallingCodes.put("348","1284"); //British Virgin Islands
		    countryCallingCodes.put("528","673"); //Brunei
		    countryCallingCodes.put("284","359"); //Bulgaria
		    countryCallingCodes.put("613","226"); //Burkina Faso
		    countryCallingCodes.put("642","257"); //Burundi
		    countryCallingCodes.put("456","855"); //Cambodia
		    countryCallingCodes.put("624","237"); //Cameroon
		    
		    countryCallingCodes.put("302","1"); //Canada
		    countryCallingCodes.put("310","1"); //United States of America
		    countryCallingCodes.put("311","1"); //United States of America
		    countryCallingCodes.put("312","1"); //United States of America
		    countryCallingCodes.put("313","1"); //United States of America
		    countryCallingCodes.put("314","1"); //United States of America
		    countryCallingCodes.put("315","1"); //United States of America
		    countryCallingCodes.put("316","1"); //United States of America
		    countryCallingCodes.put("332","1340"); //U.S. Virgin Islands
		    
		    countryCallingCodes.put("625","238"); //Cape Verde
		    countryCallingCodes.put("346","1345"); //Cayman Islands
		    countryCallingCodes.put("623","236"); //Central African Republic
		    countryCallingCodes.put("622","235"); //Chad
		    countryCallingCodes.put("730","56"); //Chile
		    countryCallingCodes.put("460","86"); //China
		    countryCallingCodes.put("732","57"); //Colombia
		    countryCallingCodes.put("654","269"); //Comoros
		    countryCallingCodes.put("629","242"); //Congo
		    countryCallingCodes.put("548","682"); //Cook Islands
		    countryCallingCodes.put("712","506"); //Costa Rica
		    countryCallingCodes.put("612","225"); //Cote d'Ivoire (Ivory Coast)
		    countryCallingCodes.put("219","385"); //Croatia
		    countryCallingCodes.put("368","53"); //Cuba
		    countryCallingCodes.put("280","357"); //Cyprus
		    countryCallingCodes.put("230","420"); //Czech Republic
		    countryCallingCodes.put("630","243"); //Democratic Republic of Congo
		    countryCallingCodes.put("238","45"); //Denmark
		    countryCallingCodes.put("638","253"); //Djbouti
		    countryCallingCodes.put("366","1767"); //Dominica
		    countryCallingCodes.put("370","1809"); //Dominican Republic
		    countryCallingCodes.put("514","670"); //East Timor
		    countryCallingCodes.put("740","593"); //Ecuador
		    countryCallingCodes.put("602","20"); //Egypt
		    countryCallingCodes.put("706","503"); //El Salvador
		    countryCallingCodes.put("627","240"); //Equitorial Guinea
		    countryCallingCodes.put("657","291"); //Eritrea
		    countryCallingCodes.put("248","372"); //Estonia
		    countryCallingCodes.put("636","251"); //Ethiopia (Mobile)
		    countryCallingCodes.put("288","298"); //Faroe Islands
		    countryCallingCodes.put("542","679"); //Fiji
		    countryCallingCodes.put("244","358"); //Finland
		    countryCallingCodes.put("208","33"); //France
		    countryCallingCodes.put("742","594"); //French Guyana
		    countryCallingCodes.put("547","689"); //French Polynesia (French Colony)
		    countryCallingCodes.put("628","241"); //Gabon Republic
		    countryCallingCodes.put("607","220"); //Gambia
		    countryCallingCodes.put("282","995"); //Georgia Silakartuelo
		    countryCallingCodes.put("262","49"); //Germany
		    countryCallingCodes.put("620","233"); //Ghana
		    countryCallingCodes.put("266","350"); //Gibraltar
		    countryCallingCodes.put("202","30"); //Greece
		    countryCallingCodes.put("290","299"); //Greenland
		    countryCallingCodes.put("352","1473"); //Grenada
		    countryCallingCodes.put("340","590"); //Guadeloupe
		    countryCallingCodes.put("535","1671"); //Guam
		    countryCallingCodes.put("704","502"); //Guatemala
		    countryCallingCodes.put("611","594"); //Guinea
		    countryCallingCodes.put("632","245"); //Guinee-Bissau
		    countryCallingCodes.put("738","592"); //Guyana
		    countryCallingCodes.put("372","509"); //Haiti
		    countryCallingCodes.put("708","504"); //Honduras
		    countryCallingCodes.put("454","852"); //Hong Kong
		    countryCallingCodes.put("216","36"); //Hungary
		    countryCallingCodes.put("274","354"); //Iceland
		    countryCallingCodes.put("404","91"); //India
		    countryCallingCodes.put("405","91"); //India
		    countryCallingCodes.put("510","62"); //Indonesia
		    countryCallingCodes.put("432","98"); //Iran
		    countryCallingCodes.put("418","964"); //Iraq
		    countryCallingCodes.put("272","353"); //Ireland
		    countryCallingCodes.put("425","972"); //Israel
		    countryCallingCodes.put("222","39"); //Italy
		    countryCallingCodes.put("338","1876"); //Jamaica
		    countryCallingCodes.put("441","81"); //Japan
		    countryCallingCodes.put("440","81"); //Japan
		    countryCallingCodes.put("416","962"); //Jordan
		    countryCallingCodes.put("401","7"); //Kazakhstan
		    countryCallingCodes.put("639","254"); //Kenya
		    countryCallingCodes.put("545","686"); //Kiribati 
		    countryCallingCodes.put("467","850"); //Korea (North) 
		    countryCallingCodes.put("450","82"); //Korea (South)
		    countryCallingCodes.put("419","965"); //Kuwait
		    countryCallingCodes.put("437","996"); //Kyrgyz Republic (Kyrgyzstan)
		    countryCallingCodes.put("457","856"); //Lao People's Democratic Republic
		    countryCallingCodes.put("247","371"); //Latvia
		    countryCallingCodes.put("415","961"); //Lebanon
		    countryCallingCodes.put("651","266"); //Lesotho
		    countryCallingCodes.put("618","231"); //Liberia
		    countryCallingCodes.put("606","218"); //Libya
		    countryCallingCodes.put("295","423"); //Liechtenstein
		    countryCallingCodes.put("246","370"); //Lithuania
		    countryCallingCodes.put("270","352"); //Luxembourg
		    countryCallingCodes.put("455","853"); //Macao
		    countryCallingCodes.put("294","389"); //Macedonia (F.Y.R.O.M.)
		    countryCallingCodes.put("646","261"); //Madagascar
		    countryCallingCodes.put("650","265"); //Malawi
		    countryCallingCodes.put("502","60"); //Malaysia
		    countryCallingCodes.put("472","960"); //Maldives
		    countryCallingCodes.put("610","223"); //Mali
		    countryCallingCodes.put("278","356"); //Malta
		    countryCallingCodes.put("551","692"); //Marshall Islands
		    countryCallingCodes.put("534","1670"); //Mariana Islands (Saipan Tinian Rota)
		    countryCallingCodes.put("609","222"); //Mauritania
		    countryCallingCodes.put("617","230"); //Mauritius
		    countryCallingCodes.put("334","52"); //Mexico
		    countryCallingCodes.put("550","691"); //Micronesia (Federal States of)
		    countryCallingCodes.put("259","373"); //Moldova, Republic of
		    countryCallingCodes.put("212","377"); //Monaco
		    countryCallingCodes.put("428","976"); //Mongolia
		    countryCallingCodes.put("297","382"); //Montenegro
		    countryCallingCodes.put("354","1664"); //Montserrat
		    countryCallingCodes.put("604","212"); //Morocco
		    countryCallingCodes.put("643","258"); //Mozambique
		    countryCallingCodes.put("414","95"); //Myanmar (Burma)
		    countryCallingCodes.put("649","264"); //Namibia
		    countryCallingCodes.put("536","674"); //Nauru
		    countryCallingCodes.put("429","977"); //Nepal
		    countryCallingCodes.put("204","31"); //Netherlands
		    countryCallingCodes.put("362","599"); //Netherlands Antilles
		    countryCallingCodes.put("546","687"); //New Caledonia
		    countryCallingCodes.put("530","64"); //New Zealand
		    countryCallingCodes.put("710","505"); //Nicaragua
		    countryCallingCodes.put("614","227"); //Niger
		    countryCallingCodes.put("621","234"); //Nigeria
		    countryCallingCodes.put("242","47"); //Norway
		    countryCallingCodes.put("422","968"); //Oman
		    countryCallingCodes.put("410","92"); //Pakistan
		    countryCallingCodes.put("552","680"); //Palau
		    countryCallingCodes.put("423","970"); //Palestinian Territories
		    countryCallingCodes.put("714","507"); //Panama
		    countryCallingCodes.put("537","675"); //Papua New Guinea
		    countryCallingCodes.put("744","595"); //Paraguay
		    countryCallingCodes.put("716","51"); //Peru
		    countryCallingCodes.put("515","63"); //Phillipines
		    countryCallingCodes.put("260","48"); //Poland
		    countryCallingCodes.put("268","351"); //Portugal
		    countryCallingCodes.put("330","1787"); //Puerto Rico
		    countryCallingCodes.put("427","974"); //Qatar
		    countryCallingCodes.put("647","262"); //Reunion Island
		    countryCallingCodes.put("226","40"); //Romania
		    countryCallingCodes.put("250","7"); //Russian Federation
		    countryCallingCodes.put("635","250"); //Rwanda
		    countryCallingCodes.put("356","1869"); //Saint Kitts and Nevis
		    countryCallingCodes.put("358","1758"); //Saint Lucia
		    countryCallingCodes.put("308","508"); //Saint Pierre et Miquelon
		    countryCallingCodes.put("360","1784"); //Saint Vincent
		    countryCallingCodes.put("549","685"); //Samoa
		    countryCallingCodes.put("292","378"); //San Marino
		    countryCallingCodes.put("626","239"); //Sao Tome and Principe
		    countryCallingCodes.put("420","966"); //Saudi Arabia
		    countryCallingCodes.put("608","221"); //Senegal
		    countryCallingCodes.put("220","381"); //Serbia
		    countryCallingCodes.put("633","248"); //Seychelles
		    countryCallingCodes.put("619","232"); //Sierra Leone
		    countryCallingCodes.put("525","65"); //Singapore
		    countryCallingCodes.put("231","421"); //Slovakia
		    countryCallingCodes.put("293","386"); //Slovenia
		    countryCallingCodes.put("540","677"); //Solomon Islands
		    countryCallingCodes.put("637","252"); //Somalia
		    countryCallingCodes.put("655","27"); //South Africa
		    countryCallingCodes.put("214","34"); //Spain
		    countryCallingCodes.put("413","94"); //Sri Lanka
		    countryCallingCodes.put("634","249"); //Sudan
		    countryCallingCodes.put("746","597"); //Suriname
		    countryCallingCodes.put("653","268"); //Swaziland
		    countryCallingCodes.put("240","46"); //Sweden
		    countryCallingCodes.put("228","41"); //Switzerland
		    countryCallingCodes.put("417","963"); //Syria
		    countryCallingCodes.put("466","886"); //Taiwan
		    countryCallingCodes.put("436","992"); //Tajikisan
		    countryCallingCodes.put("640","255"); //Tanzania
		    countryCallingCodes.put("520","66"); //Thailand
		    countryCallingCodes.put("615","228"); //Togo
		    countryCallingCodes.put("539","676"); //Tonga Islands
		    countryCallingCodes.put("374","1868"); //Trinidad and Tobago
		    countryCallingCodes.put("605","216"); //Tunisia	
		    countryCallingCodes.put("286","90"); //Turkey
		    countryCallingCodes.put("438","993"); //Turkmenistan
		    countryCallingCodes.put("376","1649"); //Turks and Caicos Island
		    countryCallingCodes.put("641","256"); //Uganda
		    countryCallingCodes.put("255","380"); //Ukraine
		    countryCallingCodes.put("424","971"); //United Arab Emirates	
		    countryCallingCodes.put("430","971"); //United Arab Emirates
		    countryCallingCodes.put("431","971"); //United Arab Emirates
		    countryCallingCodes.put("235","44"); //United Kingdom
		    countryCallingCodes.put("234","44"); //United Kingdom
		    countryCallingCodes.put("748","598"); //Uruguay
		    countryCallingCodes.put("434","998"); //Uzbekistan
		    countryCallingCodes.put("541","678"); //Vanuatu
		    countryCallingCodes.put("225","39"); //Vatican City (ITA)
		    countryCallingCodes.put("734","58"); //Venezuela
		    countryCallingCodes.put("452","84"); //Vietnam
		    countryCallingCodes.put("543","681"); //Wallis and Futuna
		    countryCallingCodes.put("421","967"); //Yemen
		    countryCallingCodes.put("645","260"); //Zambia
		    countryCallingCodes.put("648","263"); //Zimbabwe
		    countryCallingCodes.put("555","683"); //Niue Islands
		    countryCallingCodes.put("553","688"); //Tuvalu
		    countryCallingCodes.put("750","500"); //Falkland Islands

		}
		
		public static String getDialCountryCode(Context aContextorContext)
		{
			// Shares countryTablesLoaded with getCountryCallingCode, so both tables are loaded at
			// most once whichever method runs first.
			if( countryTablesLoaded == false )
			{
				countryTablesLoaded = true;
				initCountryCallingCodes();
				initLocaleMccs();
			}
			
			String lMcc = CommonPhoneUtils.getMccWithLocaleFallback(aContextorContext);
			
			// The MCC comes from the network, the IMSI or the locale; an MCC missing from the
			// table falls back to "65" on the next line.
			String lCCode = countryCallingCodes.get(lMcc);
			
		    // For some CDMA phones which are returning null!!!
		    if (lCCode == null) lCCode="65";

		    // The result always starts with "+", unlike getCountryCallingCode.
		    return "+"+lCCode;
		}
		
		// In case the IMSI has 6 to 12 chars, append part of the SIM serial number (up to 15 chars)
	    // to avoid invalid IMSI matching and 3rd party IMSI duplicacy
	    private static String fixShortImsi(Context aContext, String aImsi)
	    {
	    	// Null is returned unchanged without touching StateManager.
	    	if( aImsi !=null )
	    	{
	    		//HINT: IMSI always has 15 chars, anyway if sim never comes back we can only wildguess
		        StateManager lStateManager = StateManager.getInstance(aContext);
		        // For 6 to 12 characters the IMSI is extended with the SIM serial suffix, unless a
		        // normal-length IMSI was seen before, in which case it becomes empty.
		        if(aImsi.length() > 5 && aImsi.length() < 13)
		        {
			        if( !lStateManager.isNormalImsiUsed())
			        {
			        	String lSimSerSuffix = getSimSerialSuffix(aContext);
			        	if (lSimSerSuffix != null) {
			        		aImsi = aImsi + lSimSerSuffix;
			        		// For example a 10-character IMSI plus a 7-character suffix makes 17,
			        		// cut back to 15.
			        		if (aImsi.length() > 15) {
			        			aImsi = aImsi.substring(0, 15);
			        		}
			        		if (LogFacade.isLoggable("PhoneUtils", 3)) {
			        			LogFacade.debug("PhoneUtils",
			        					"Short IMSI found. IMSI with SIM Serial Number - "
			        					+ aImsi);
			        		}
			        	} else {
			        		LogFacade.debug("PhoneUtils",
			        				"Serial number cannot be obtained. Return IMSI as empty");
			        		aImsi = "";
			        	}
			        }
			        else
			        {
			        	//This will mark all the reporting to be returned using IMSI as empty
			        	aImsi = "";
			        	LogFacade.debug("PhoneUtils","Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as empty");
			        }
		        }
		        else
		        {
		        	// Remember that an IMSI of normal length was seen
		        	StateManager.getInstance(aContext).markNormalImsiUsed();
		        }
		    }

		    return aImsi;
	    }
		
		//Some devices will return null for IMSI, fall back to the locale
		private static void initLocaleMccs()
		{
			// Language-only locales such as ENGLISH match only a default locale with no country;
			// ENGLISH and US both map to "310".
			localeMccs.put( Locale.CANADA,  "302" );
			localeMccs.put( Locale.CANADA_FRENCH, "302" );
			localeMccs.put( Locale.CHINA, "460" );
			localeMccs.put( Locale.CHINESE, "460" );
			localeMccs.put( Locale.ENGLISH, "310" );
			localeMccs.put( Locale.FRANCE,  "208" );
			localeMccs.put( Locale.FRENCH, "208" );
			localeMccs.put( Locale.GERMAN, "262" );
			localeMccs.put( Locale.GERMANY, "262" );
			localeMccs.put( Locale.ITALIAN, "222" );
			localeMccs.put( Locale.ITALY, "222" );
			localeMccs.put( Locale.JAPAN, "441" );
			localeMccs.put( Locale.JAPANESE, "441" );
			localeMccs.put( Locale.KOREA, "450" );
			localeMccs.put( Locale.KOREAN, "450" );
			localeMccs.put( Locale.PRC, "455" );
			localeMccs.put( Locale.SIMPLIFIED_CHINESE, "460" );
			localeMccs.put( Locale.TAIWAN, "466" );
			localeMccs.put( Locale.TRADITIONAL_CHINESE, "466" );
			localeMccs.put( Locale.UK, "234" );
			localeMccs.put( Locale.US, "310" );
			
			localeMccs.put( new Locale("en", "IE"), "272" ); 		// Ireland
			localeMccs.put( new Locale("sq", "AL"), "276" ); 		// Albania
			localeMccs.put( new Locale("en", "ZA"), "655" ); 		// South Africa
			localeMccs.put( new Locale("hr", "HR"), "219" ); 		// Croatia 
			localeMccs.put( new Locale("nl", "NL"), "204" ); 		// Netherlands
			localeMccs.put( new Locale("pt", "PT"), "268" ); 		// Portugal
			localeMccs.put( new Locale("es", "ES"), "214" ); 		// Spain
			localeMccs.put( new Locale("de", "AT"), "232" ); 		// Austria
			localeMccs.put( new Locale("bg", "BG"), "284" ); 		// Bulgaria
			localeMccs.put( new Locale("el", "GR"), "202" ); 		// Greece
			localeMccs.put( new Locale("ro", "RO"), "226" ); 		// Romania
			localeMccs.put( new Locale("cs", "CZ"), "230" ); 		// Czech Republic
			localeMccs.put( new Locale("hu", "HU"), "216" ); 		// Hungary
			localeMccs.put( new Locale("mt", "MT"), "278" ); 		// Malta
			localeMccs.put( new Locale("is", "IS"), "274" ); 		// Iceland
		}
		
		/**
		 * Returns the International Mobile Subscriber Identity (IMSI) number for GSM Phones
		 * @param context The SystemContext
		 * @return The IMSI
		 */
		public static String getImsi(Context context) {
			// Airplane mode gives an empty IMSI without touching the telephony service.
			String imsi = "";
			// Verify if device is in Airplane mode
			if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				imsi = "";
			}
			else
			{
				try
				{
					TelephonyManager lTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
					imsi = lTelephonyManager.getSubscriberId();
					if (LogFacade.isLoggable("PhoneUtils", 3))
						LogFacade.debug("PhoneUtils", "IMSI - "+imsi);
		
					//HINT: Quick fix for phones with failing sim and returning either null AND sometimes even doesn't have msisdn
					imsi = resolveImsi(lTelephonyManager.getPhoneType(), 
									lTelephonyManager.getSimState(), 
									lTelephonyManager.getLine1Number(), imsi);
		
		
				    // "0" is returned at once, skipping both the short-IMSI fix and the hardware
				    // check.
				    if ("0".equals(imsi)) {
			            //Sometimes for device where simstate = absent we may not desire
				    	//to keep the imsi to be empty since may give duplicatecheck
						return imsi;
				    }
		            // Short IMSIs may be extended or emptied here; see fixShortImsi.
		            imsi = fixShortImsi(context, imsi);
		            //end hint
				}
				catch(Exception ex)
				{
					LogFacade.warn("PhoneUtils", "Exception in trying to get current IMSI", ex);
				}
				//HINT: SimState:SIM_STATE_READY may happen on phone with no real telephony hardware!
				//solution is to actually check
				if(hasTelephonyHardware(context) != true)
				{
					// When hasTelephonyHardware returns false, a READY-looking state is not
					// trusted and the IMSI is discarded.
					LogFacade.debug("PhoneUtils",
							"Device says that telephony hardware is not present! Send blank IMSI");
					imsi = null;
				}
				// Both the hardware case and a null from the telephony service end as an empty
				// string.
				if(imsi == null)
				{
					imsi = "";
				}
				
			}		
			return imsi;
		}
		

		private static void initDialPrefixes()
		{
			// International dialing prefixes, by MCC or MCC+MNC
			internationalDialPrefixes.put("310", "011");		// US
			internationalDialPrefixes.put("311", "011");		// US
			internationalDialPrefixes.put("316", "011");		// US
			internationalDialPrefixes.put("890", "011");
			internationalDialPrefixes.put("200", "011");
			internationalDialPrefixes.put("302", "011");		// Canada
			internationalDialPrefixes.put("4503", "001");
			internationalDialPrefixes.put("4504", "00700");
			internationalDialPrefixes.put("4505", "001");
			internationalDialPrefixes.put("4506", "00700");
			internationalDialPrefixes.put("4508", "002");
			internationalDialPrefixes.put("4603", "00");
			internationalDialPrefixes.put("4605", "00");

			// Now put the national dialing prefixes (for MCCs that require)
			nationalDialPrefixes.put("310", "");
			nationalDialPrefixes.put("311", "");
			nationalDialPrefixes.put("316", "");
			nationalDialPrefixes.put("890", "");
			nationalDialPrefixes.put("200", "");
			nationalDialPrefixes.put("302", "");		// Canada
	    }
		
		public static int getSimState2(Context aContext)
		{
			// The try fills the state on success; any failure reports SIM_STATE_UNKNOWN.
			int iState = 0;
			try {
				TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
				iState = tm.getSimState();
			}
			catch(Exception e) 
			{ 
				if(LogFacade.isLoggable("PhoneUtils", 5)) {
					LogFacade.info("PhoneUtils", "cannot get the sim state!",e); 
				}
				iState = TelephonyManager.SIM_STATE_UNKNOWN; 
			}
			return iState;
		}
		
		private static void initPhoneDevices()
		{
			// Names are lowercase because isTablet lowercases the manufacturer and model before
			// comparing.
			phoneManufacturers.add("samsung");
			phoneManufacturers.add("fih");
			phoneManufacturers.add("sony");
			phoneManufacturers.add("htc");
			phoneManufacturers.add("lge");
			
			phoneModels.add("gt-n7000");
			phoneModels.add("sch-i898");
			phoneModels.add("sgh-i717");
			phoneModels.add("samsung-sgh-i717");
			phoneModels.add("gt-7000");
			phoneModels.add("gt-i9220");
			phoneModels.add("sch-i889");
			phoneModels.add("x900");
			phoneModels.add("c6833");
			phoneModels.add("d5303");
			phoneModels.add("c6603");
			phoneModels.add("c6903");
			phoneModels.add("d6503");
			phoneModels.add("sm-n9005");
			phoneModels.add("gt-n7100");
			phoneModels.add("gt-n7105");
			phoneModels.add("gt-i9205");
			phoneModels.add("htc one max");
			phoneModels.add("lg-d955");
		}

		// MCCs and MNCs of the networks for which the country code is stripped for sms MO
		private static void initSmsMoLists()
		{

			// One MCC and one MNC, matched separately in processMsisdnForSmsMo.
			smsMoMccs.add("450");
			smsMoMncs.add("06");
		}
		
		public static boolean isSimPresent(Context aContext)
		{
			final TelephonyManager telephonyManager = (TelephonyManager) aContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = telephonyManager.getSimOperator();
			int simState = telephonyManager.getSimState();
		
			if (LogFacade.isLoggable("PhoneUtils", 3))
			    LogFacade.debug("PhoneUtils", "4 # simState = "+simState);
			
			// Needs at least three characters of SIM operator plus a READY state, or an ABSENT
			// state on a CDMA phone.
			return simOperator!=null && simOperator.length() >= 3
			&& (simState==TelephonyManager.SIM_STATE_READY ||
		    (simState==TelephonyManager.SIM_STATE_ABSENT && 
		     telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
		     );
		}

		/**
		 * Returns the version number of the installed package
		 * @param aContext The SystemContext
		 * @return The Version Name of the Package
		 */
		public static String getVersionName(Context aContext){
			String versionName = "?";
	
			try {
				PackageInfo info = aContext.getPackageManager().getPackageInfo(
						aContext.getPackageName(), 0);
				// Falls back to "?" only when this app's own package cannot be found.
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LogFacade.warn("PhoneUtils","Package name not found",e);
			}
			return versionName;
		}
		
		private static void initTabletDevices()
		{
			// Compared against the lowercased manufacturer and model in isTablet.
			tabletManufacturers.add("unknown");
			tabletModels.add("ubiSlate7ci");
			tabletModels.add("ubiSlate7c+");
			tabletModels.add("ubiSlate7cz");
		}
		
		/**
		 * Returns the version code of the installed package
		 * @param aContext The SystemContext
		 * @return The Version Code of the Package
		 */
		public static String getVersionCode(Context aContext) {
			String versionCode = "?";

			try {
				PackageInfo info = aContext.getPackageManager().getPackageInfo(
						aContext.getPackageName(), 0);
				// The integer version code is returned as a string, "?" when the package is not
				// found.
				versionCode = String.valueOf(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				LogFacade.warn("PhoneUtils","Package name not found",e);
			}
			return versionCode;
		}
		
		public static boolean isValidRegion( Context aContext )
		{
			boolean lValid = true;
			try {
	
		        // A missing ALLOW_MCC_MNC configuration leaves the region valid.
		        if (ConfigManager.getInstance(aContext).getConfig(Configuration.ALLOW_MCC_MNC)==null) {
		            LogFacade.debug("PhoneUtils","PhoneUtils.validRegion()::getConfig is returning null");
		        } else {
					String lAllowedList = ConfigManager.getInstance(aContext).getConfig(Configuration.ALLOW_MCC_MNC)
					        .getValue();
					String lSimMccMnc = getSimMccMnc(aContext);
					if (lSimMccMnc == null) {
						LogFacade
								.debug("PhoneUtils",
										"Fetching MCC+MNC from SIM failed. So getting Network MCC+MNC");
						// With no SIM operator the network MCC with locale fallback and the
						// network MNC are joined instead.
						lSimMccMnc = getMccWithLocaleFallback(aContext) + getMnc(aContext);
					}
					if (LogFacade.isLoggable("PhoneUtils", 3)) {
						LogFacade.debug("PhoneUtils", "checking " + lSimMccMnc
								+ " against " + lAllowedList);
					}
					// "ALL" allows every region; a list that StringUtils.isNumberList rejects also
					// leaves the region valid.
					if (!lAllowedList.equalsIgnoreCase("ALL")) {
						if (StringUtils.isNumberList(lAllowedList)) {
							// The match is a substring search, so "310260" is found in
							// "310260,23415" and also inside any longer entry containing it.
							if (!((lSimMccMnc != "") && (lAllowedList.indexOf(lSimMccMnc) != -1))) {
								lValid = false;
							}
						}
					}
				}
	
			} catch (UseConfigSpecificMethod e) {
				// A configuration error makes the region invalid.
				LogFacade.warn("PhoneUtils", "validRegion::Exception", e);
				// if ConfigManager is having problem we just declare this an
				// invalid region
				lValid = false;
			}
			return lValid;
		}
		
		public static int getOsVersion( Context aContext )
	    {
	        // All OS version checks in this class go through this one SDK-level source.
	        return DeviceIdUtils.getSdkVersion( aContext );
	    }
		
		public static void trimCache(Context pContext) 
		{
			try
			{
				File lDir = pContext.getCacheDir();
				if(LogFacade.isLoggable("PhoneUtils", 3))
					LogFacade.debug("PhoneUtils", "Deleting dir " + lDir );

				// Only the cache directory's contents are removed, with the kept prefixes of
				// deleteRecursively; errors are logged and ignored.
				if (lDir!= null && lDir.isDirectory()) {
					deleteRecursively(lDir);
				}

			}
			catch(Exception ex)
			{
				LogFacade.warn("PhoneUtils", "trimCache error", ex);
			}
		}
		
		public static boolean isExportComplianceAllowed( Context aContext )
		{
			boolean lAllowed = true;
			
		    String lContextMcc = CommonPhoneUtils.getMccWithLocaleFallback(aContext);
		    
			try
			{
				String lRestrictedList = ConfigManager.getInstance(aContext).getConfig(Configuration.EXPORT_COMPLIANCE_BLOCK)
				        .getValue();
				if (LogFacade.isLoggable("PhoneUtils", 3))
		            LogFacade.debug("PhoneUtils", "checking " + lContextMcc + " against " + lRestrictedList);
				// "ALL" skips the check and leaves the result allowed; any other value blocks an
				// MCC found in it as a substring.
				if( !lRestrictedList.equalsIgnoreCase("ALL") )
				{
					// For example MCC "368" is blocked by "368,432" and also by any entry
					// containing those digits.
					if( lRestrictedList.indexOf(lContextMcc) != -1 )
					{
						lAllowed = false;
					}
				}
			}
			catch( UseConfigSpecificMethod ucsm )
			{
				LogFacade.warn("PhoneUtils", "isExportComplaintCountry::Exception", ucsm);
				//if ConfigManager is having problem we just declare this an invalid region
				lAllowed = false;
			}
		    return lAllowed;
		}
		
		public static String getDialPrefix( Context aContext)
		{
		    // Null MCC and MNC are replaced by empty strings below, so the lookups never see null.
		    String lMcc = CommonPhoneUtils.getMccWithLocaleFallback(aContext);
		    String lMnc = CommonPhoneUtils.getMnc(aContext);

		    if (LogFacade.isLoggable("PhoneUtils", 3)) {
		        LogFacade.debug("PhoneUtils", "Checking if a prefix needs to be added");
		        LogFacade.debug("PhoneUtils", " Got MCC "+lMcc+" MNC "+lMnc);
		    }

		    if (lMcc==null) {
		        lMcc="";
		    }
		    if (lMnc==null) {
		        lMnc="";
		    }

		    /* Strip leading zeroes from MNC,
		     * only affects countries lik Switzerland,
		     * where MNCs are like 04, 05
		     */
		    while (lMnc.length()>1) {
		        // Leading zeros are stripped while more than one character remains, so "05"
		        // becomes "5" and "0" stays "0".
		        if (lMnc.charAt(0) == '0') {
		            lMnc = lMnc.substring(1);
		        } else {
		            break;
		        }
		    }
		    if (LogFacade.isLoggable("PhoneUtils", 3)) {
		        LogFacade.debug("PhoneUtils", " Trimmed leading zeroes from MNC. Comparing "+lMcc+lMnc);
		    }

		    // MCC plus MNC is tried first, then MCC alone; for example 450 with "05" finds "4505"
		    // and gives "001", 310 with "260" finds "310" and gives "011", anything else gives
		    // "+".
		    String lPrefix = (String) internationalDialPrefixes.get(lMcc+lMnc);
		    if (lPrefix==null) {
		        // try with the MCC only
		        lPrefix = (String) internationalDialPrefixes.get(lMcc);

		        if (lPrefix==null) {
		            lPrefix="+";
		        }
		    }

		    return lPrefix;
		}
		
		public static boolean hasTelephonyHardware(Context context) {
			// The answer comes from DeviceIdUtils.shouldUseAndroidId.
			return DeviceIdUtils.shouldUseAndroidId(context);
		}
		
		public static boolean isTablet(Context aActivity) 
		{
			// Decision order: forced configuration (only when no unified SKU is set), then the
			// known phone and tablet model lists, then telephony hardware, then screen size and
			// physical diagonal.
			boolean isTablet = false;
			
			ConfigManager lConfig = ConfigManager.getInstance(aActivity.getApplicationContext());
			
			/*	Without a unified SKU the forced phone or tablet configuration is used, if set;
			 * 	otherwise the device is checked as below	*/
			try{
				// A missing configuration entry throws UseConfigSpecificMethod, which is logged
				// and skips to the device checks.
				String unifiedSku = lConfig.getConfig(Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
				if(TextUtils.isEmpty(unifiedSku) || unifiedSku.equalsIgnoreCase("null")){
					if(ConfigManager.getInstance(aActivity.getApplicationContext()).getBooleanConfig(Configuration.FORCE_PHONE)){
						StateManager.getInstance(aActivity.getApplicationContext()).unmarkTablet();
						return false;
					}
					else if(ConfigManager.getInstance(aActivity.getApplicationContext()).getBooleanConfig(Configuration.FORCE_TABLET)){
						StateManager.getInstance(aActivity.getApplicationContext()).markTablet();
						return true;
					}
				}
			}
			catch(UseConfigSpecificMethod e){
				LogFacade.warn("PhoneUtils", "Unified SKU", e);
			}
			
			// On SDK level 3 and below none of the device checks run, so the result is false.
			if(getOsVersion(aActivity)>3)
			{
				final String modelName = android.os.Build.MODEL.toLowerCase();
				if (LogFacade.isLoggable("PhoneUtils", 3))
					LogFacade.debug("PhoneUtils", "modelName =  "+modelName);
				final String manufacturing =  DeviceUtils.getManufacturer().toLowerCase();
				if (LogFacade.isLoggable("PhoneUtils", 3))
					LogFacade.debug("PhoneUtils", "manufacturing =  "+manufacturing);
				
				// Forced answers update the stored tablet mark and return at once.
				if(phoneManufacturers.contains(manufacturing) && phoneModels.contains(modelName))
				{
					StateManager.getInstance(aActivity.getApplicationContext()).unmarkTablet();
					return false;
				}
				else if(tabletManufacturers.contains(manufacturing) && tabletModels.contains(modelName))
				{
					StateManager.getInstance(aActivity.getApplicationContext()).markTablet();
					return true;
				}

				// A device without telephony hardware is treated as a tablet without looking at
				// the screen.
				if( hasTelephonyHardware(aActivity.getApplicationContext()) != true)
				{
					isTablet = true;
				}

				if(!isTablet)
				{
					DisplayMetrics dm = new DisplayMetrics();
					WindowManager mManager = (WindowManager) aActivity.getSystemService(Context.WINDOW_SERVICE);
					Display mDisplay = mManager.getDefaultDisplay();
					mDisplay.getMetrics(dm);

					double x_dpi = DeviceUtils.getDensityDpi(dm);
					double y_dpi = DeviceUtils.getDensityDpi(dm);

					// The same density is used for width and height; for example 1280 by 800
					// pixels at 213 dpi gives about 6.01 by 3.76 inches, a diagonal of about 7.09.
					double x = dm.widthPixels/x_dpi;
					double y = dm.heightPixels/y_dpi;
					double diagnol = Math.sqrt(x*x+y*y);
					int lScreenSize = DeviceUtils.getScreenSize(aActivity);

					if (LogFacade.isLoggable("PhoneUtils", 3)) 
					{
						LogFacade.debug("PhoneUtils","Screen diagnol = " + diagnol);
						LogFacade.debug("PhoneUtils","Using metric:");
						LogFacade.debug("PhoneUtils","widthPixels: "+ dm.widthPixels+ " heightPixels:" + dm.heightPixels);
						LogFacade.debug("PhoneUtils","x_dpi:"+ x_dpi + " y_dpi" + y_dpi);
						LogFacade.debug("PhoneUtils","size:"+ lScreenSize);
					}

					// large screen size or bigger
					if(lScreenSize >= 3)
					{
						// A tablet needs a screen size class of at least 3 and a diagonal over 4.5
						// inches; a false answer here leaves the stored tablet mark as it was,
						// since only true calls markTablet.
						if(diagnol > 4.5)
						{
							isTablet = true;
						}
						else
						{
							isTablet = false;
						}
					} 
					else
					{
						isTablet = false;
					}
				}
			}

			LogFacade.debug("PhoneUtils", "isTablet:"+ isTablet);

			if( isTablet )
			{
				// Only a true result is stored here; the forced and model-list branches above also
				// clear the mark.
				StateManager.getInstance(aActivity.getApplicationContext()).markTablet();
			}
			return isTablet;
		}
		
		public static boolean isTelephonyCapable(Context aActivity)
		{
			boolean isCapable = true;
			
			// Below SDK 8 the result is true without any feature check; otherwise it is whatever
			// FeatureUtils.hasGpsFeature returns.
			if(getOsVersion(aActivity)>=8)
			{
				isCapable = FeatureUtils.hasGpsFeature(aActivity);
			}		
			return isCapable;
		}
		
		/**
		 * Returns the phone's type as a string value
		 * CDMA, GSM, NONE, SIP
		 * @return The Returned Value as CDMA/GSM/SIP or NONE, or an empty string for other types
		 */
		public static String getPhoneTypeName(Context aContext) {
			TelephonyManager lTM = (TelephonyManager) aContext
			.getSystemService(Context.TELEPHONY_SERVICE);
			String lPhoneType = "";

			// Any phone type not listed, including future constants, leaves the empty string.
			switch (lTM.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				lPhoneType = "NONE";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				lPhoneType = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				lPhoneType = "CDMA";
				break;
			case 3: // PHONE_TYPE_SIP
				lPhoneType = "SIP";
				break;

			}
			return lPhoneType;
		}
        
        public static String getCarrierName(Context aContext){
			
        	TelephonyManager tm = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
        	String lOperatorName ="";
        	// The SIM operator name is read when the SIM is READY or the phone is CDMA or SIP; an
        	// empty name then falls back to the network operator name.
        	if(tm.getSimState()==TelephonyManager.SIM_STATE_READY || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP)
        	{
        		lOperatorName = tm.getSimOperatorName();
        		if (LogFacade.isLoggable("PhoneUtils", 3))
       		        LogFacade.debug("PhoneUtils","SIM operator name: "+lOperatorName);
        	}
        	if(TextUtils.isEmpty(lOperatorName))
        	{
        		lOperatorName = tm.getNetworkOperatorName();
        		if (LogFacade.isLoggable("PhoneUtils", 3))
   		            LogFacade.debug("PhoneUtils","Network operator name: "+lOperatorName);
        	}
			// Null from the system is returned as an empty string.
			return lOperatorName==null?"":lOperatorName;
		}
        
        public static String getCarrierNameFallback(Context aContext){
   		 
   		 String lOperatorName;

   		 TelephonyManager tm = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
   		 lOperatorName = tm.getNetworkOperatorName();
   		 // Prefers the network operator name; a null name or one of two characters or fewer falls
   		 // back to the SIM operator name when the SIM is READY or the phone is CDMA.
   		 if(lOperatorName==null || lOperatorName.length() <= 2) 
   		 {
   			 if(tm.getSimState()==TelephonyManager.SIM_STATE_READY || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
       		 {
       			 lOperatorName = tm.getSimOperatorName();
       		 }
   		 }
   		 return lOperatorName==null?"":lOperatorName;
   	 }
}
