/*
 * Controls mobile data as a ConnectionSetting by calling platform methods through
 * ReflectionHelper. Below API level 21 it uses ConnectivityManager get/setMobileDataEnabled, and
 * from 21 on it uses TelephonyManager get/setDataEnabled. isMobileDataEnabled feeds
 * getConnectionState, and setEnabled performs the switching. isSupported gates both and reports
 * false from level 21 on. isNetworkConnected reports actual mobile connectivity separately from
 * the enabled flag.
 */
package com.zenrivio.batteryadvisor.switches;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.utils.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;

public class MobileDataSetting extends ConnectionSetting {

	public MobileDataSetting(final Context context, final String name) {
		super(context, name);
	}

	
	private boolean isMobileDataEnabled() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No arguments are passed, and the boxed Boolean result is unboxed, so a null result
            // would throw NullPointerException.
            return (Boolean) ReflectionHelper.invokeMethod(connectivityManager, "getMobileDataEnabled", null, null);
        } else {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return (Boolean) ReflectionHelper.invokeMethod(telephonyService, "getDataEnabled", null, null);
        }
	}

	@Override
	protected void setEnabled(boolean enabled) {
		// Any reflection failure is swallowed, so callers learn whether the switch took effect
		// only by reading the state again.
		try {
            if (Build.VERSION.SDK_INT < 21) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The boolean.class type array selects the method that takes a primitive boolean
                // parameter.
                ReflectionHelper.invokeMethod(connectivityManager,
                        "setMobileDataEnabled", new Object[]{enabled}, new Class[]{boolean.class});
            } else {
                TelephonyManager telephonyService =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                ReflectionHelper.invokeMethod(telephonyService, "setDataEnabled", new Object[]{enabled}, new Class[]{boolean.class});
            }
		} catch (Exception e) {}
	}

	@Override
	public boolean isSupported() {
		// Only supported below API level 21
		if (Build.VERSION.SDK_INT < 21) {
			final PackageManager pm = context.getPackageManager();
        	boolean isGPRSSupported = false;
        	try {
            TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
            // Requires a ready SIM; any exception during the query leaves this false.
            isGPRSSupported = (TelephonyManager.SIM_STATE_READY == tm.getSimState());
			} catch (Exception e) {
	            LogFacade.verbose("MobileData", "", e);
	        }
        	
        	LogFacade.debug("MobileData", "----badebug----isGPRSSupported=" + isGPRSSupported);
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo =
                    cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
            // All three must hold: the telephony feature, a ready SIM and a mobile NetworkInfo.
            return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && isGPRSSupported && networkInfo != null;
		} else {
			return false;
		}
	}

	@Override
	protected String getIntentAction() {
		// Intent action tied to data-connection state changes, supplied to the base class.
		return "android.intent.action.ANY_DATA_STATE";
	}

	@Override
	protected int getConnectionState() {
		// Returns 1 when data is enabled, 0 when disabled, and -1 when the reflective query
		// throws.
		int state = -1;
		try {
			state = this.isMobileDataEnabled() ? 1 : 0;
		} catch (Exception e) { }
		return state;
	}

	@Override
	protected boolean isNetworkConnected() {
		// Reports live mobile connectivity, which is separate from whether data is enabled; a
		// missing service or missing network info gives false.
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
        }
        return false;
	}
	
}
