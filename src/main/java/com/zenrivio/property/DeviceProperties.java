/*
 * Resolves named device properties. Each of getBoolean, getInt and getString first looks the name
 * up in the "provider.device" storage item, and only when no value is stored there does it call a
 * private default method bound by reflection. The static block binds each property name to one of
 * those private methods once, when the class loads. The defaults read the telephony service, the
 * Wi-Fi service, the secure settings or the screen configuration. Any exception on the way is
 * logged and turned into the getter's fallback value, so callers get false, -1 or "" instead of an
 * exception.
 */
package com.zenrivio.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class DeviceProperties {
	
	/**
	 * Property name to its default method, filled only by the static block and afterwards only
	 * read by invokeUnderlineMethod. A name with no entry makes get return null, so invoke throws
	 * NullPointerException and the calling getter returns its fallback.
	 */
	private static final Map<String, Method> propertyMethods = new HashMap<String, Method>();
    static {
        // Temporary name table; each value must match a private static method of this class that
        // takes exactly one Context, or getDeclaredMethod cannot find it.
        Map<String, String> methodNames = new HashMap<String, String>();

        // Two keys share one method here: csp_id and device_status both resolve to getEmptyString,
        // so both default to an empty string until storage holds a value for them.
        methodNames.put("csp_id",           "getEmptyString");
        methodNames.put("device_id",        "getDeviceId");
        methodNames.put("is_tablet",        "isTabletDevice");
        methodNames.put("phone_type",       "getPhoneType");
        methodNames.put("phone_number",     "getPhoneNumber");
        methodNames.put("phone_subscriber", "getPhoneSubscriberId");
        methodNames.put("sim_serial",       "getSimSerial");
        methodNames.put("sim_op_id",        "getSimOperatorId");
        methodNames.put("sim_op_name",      "getSimOperatorName");
        methodNames.put("sim_op_conuntry",  "getSimOperatorCountry");
        methodNames.put("net_op_id",        "getNetworkOperatorId");
        methodNames.put("net_op_name",      "getNetworkOperatorName");
        methodNames.put("net_op_conuntry",  "getNetworkOperatorCountry");
        methodNames.put("wifi_mac",         "getWifiMacAddress");
        methodNames.put("device_status",    "getEmptyString");

        for ( Map.Entry<String, String> entry : methodNames.entrySet() ) {
            try {
                // A failed lookup is skipped and leaves the key absent from propertyMethods; the
                // problem only shows later, as the getter's logged fallback.
                propertyMethods.put(entry.getKey(), DeviceProperties.class.getDeclaredMethod(entry.getValue(), Context.class ) );
            }
            catch (NoSuchMethodException e) {
                // Ignore the exception. If this occurs at runtime, we'll log at that time
            }
        }
    }


	/**
	 * Returns the stored boolean for name, otherwise the default method's result, otherwise false
	 * on any exception. The default result is cast to Boolean, so a null result (after a swallowed
	 * SecurityException) or a non-Boolean one such as phone_type's int also ends in the catch
	 * block and yields false.
	 */
	public static final boolean getBoolean(Context context, String name) {
		boolean value = false;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.device");
			if(storage.contains(name)) {
				value = storage.getBoolean(name, false);
			} else {
				value = (Boolean) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			// The message is only built when the Device tag is loggable at WARN, and the exception
			// is passed along with it.
			if( LogFacade.isLoggable("Device", Log.WARN) ) {
				LogFacade.info("Device", "getBoolean(" + name + ")", e );
			}
			
			value = false;
		}
		
		return value;
	}
	
	/**
	 * Same lookup order as getBoolean, with -1 as the fallback. Only phone_type has an int default
	 * method, so a string or boolean key without a stored value fails the Integer cast and returns
	 * -1.
	 */
	public static final int getInt(Context context, String name) {
		int value = -1;
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.device");
			if(storage.contains(name)) {
				value = storage.getInt(name, -1);
			} else {
				value = (Integer) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("Device", Log.WARN) ) {
				LogFacade.info("Device", "getInt(" + name + ")", e );
			}
			
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Same lookup order, but "" is returned only for exceptions. A null is passed through
	 * unchanged: a default method returns null when its system service is missing or when
	 * invokeUnderlineMethod swallows a SecurityException, and the caller then gets null, not "".
	 */
	public static final String getString(Context context, String name) {
		String value = "";
		try {
			// Read value from storage, falling back to the default provider method
			Storage storage = (Storage) new StorageManagerDelegate(context).getItem("provider.device");
			if(storage.contains(name)) {
				value = storage.getString(name, null);
			} else {
				value = (String) invokeUnderlineMethod(context, name);
			}
		} catch (Exception e) {
			if( LogFacade.isLoggable("Device", Log.WARN) ) {
				LogFacade.info("Device", "getString(" + name + ")", e );
			}
			
			value = "";
		}
		
		return value;
	}

    @SuppressWarnings( "unused" )
    private static final String getDeviceId(Context context) {
        // Prefers the telephony device ID; a SecurityException is logged here instead of being
        // thrown, so the fallback below still runs.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            imei = (manager != null) ? manager.getDeviceId() : null;
        }
        catch ( SecurityException e ) {
            LogFacade.info("Device", "", e);
        }
        // An empty result, or one made only of zeros, is replaced by the secure ANDROID_ID
        // setting; this also covers a missing telephony service, where imei stays null.
        if ( TextUtils.isEmpty(imei) || imei.equals("000000000000000") ) {
            imei = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
        }
        return imei;
    }

    @SuppressWarnings( "unused" )
	private static final String getEmptyString(Context context) {
        return "";
    }

    @SuppressWarnings( "unused" )
	private static final String getNetworkOperatorCountry(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the telephony service is unavailable; the other telephony defaults
        // below follow the same null rule.
        return (manager != null) ? manager.getNetworkCountryIso() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getNetworkOperatorId(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getNetworkOperator() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getNetworkOperatorName() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getPhoneNumber(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getLine1Number() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getPhoneSubscriberId(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getSubscriberId() : null;
    }

    @SuppressWarnings( "unused" )
	private static final int getPhoneType(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service this returns 0, the value of
        // TelephonyManager.PHONE_TYPE_NONE, because an int cannot be null.
        return (manager != null) ? manager.getPhoneType() : 0;
    }

    @SuppressWarnings( "unused" )
	private static final String getSimOperatorCountry(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getSimCountryIso() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getSimOperatorId(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getSimOperator() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getSimOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getSimOperatorName() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getSimSerial(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null) ? manager.getSimSerialNumber() : null;
    }

    @SuppressWarnings( "unused" )
	private static final String getWifiMacAddress(Context context) {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Only the manager is null-checked; the MAC string is read from the current connection
        // info.
        return (manager != null) ? manager.getConnectionInfo().getMacAddress() : null;
    }

    /**
     * Calls the default method for name with a null receiver, since every target is static. A
     * SecurityException thrown inside the target is logged as a missing permission and gives a
     * null result; any other cause is rethrown to the getter's catch block.
     */
    private static Object invokeUnderlineMethod( Context context, String name ) throws IllegalAccessException, InvocationTargetException {
        Object result = null;
        try {
            result = propertyMethods.get(name).invoke( null, context );
        }
        catch ( InvocationTargetException e ) {
            if ( e.getCause() instanceof SecurityException ) {
                LogFacade.warn("Device", "Insufficient permission to read property '" + name + "'.");
            }
            else {
                throw e;
            }
        }
        return result;
    }

    @SuppressWarnings( "unused" )
    @SuppressLint("NewApi")
	private static final boolean isTabletDevice(Context context) {
        // Starts as true so that only devices reporting the telephony feature go through the
        // screen-size test.
        boolean result = true;

        // devices without telephony are treated as tablets; otherwise decide by screen size
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // check smallest screen width
            Configuration config = context.getResources().getConfiguration();
            // HONEYCOMB_MR2 (API 13) added smallestScreenWidthDp; 600dp or more counts as a
            // tablet, so 600 gives true and 360 gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                result = config.smallestScreenWidthDp >= 600;
            } else {
                // Older releases compare the size bits of screenLayout: LARGE (3) and XLARGE (4)
                // count as tablets, while NORMAL (2) and SMALL (1) do not.
                result = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
        }

        return result;
    }
}
