package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.intel.android.logging.LogFacade;

public final class MarketUtils {

	private static final String TAG = "MarketUtils";

	@SuppressWarnings("deprecation")
	public static boolean isGooglePlayStoreInstalled(Context context) {
		boolean result = false;

		/* now get the package manager */
		PackageManager pm = context.getPackageManager();

		/* create the package info objects */
		PackageInfo gmsPackageInfo = null;

		try {
			String GooglePlayStorePackageNameNew = "com.android.vending";
			gmsPackageInfo = pm.getPackageInfo(GooglePlayStorePackageNameNew, PackageManager.GET_ACTIVITIES); 
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "GooglePlayStorePackageNameNew Label [" + gmsPackageInfo.applicationInfo.loadLabel(pm) + "]");
			}
			result = true;
		} catch (PackageManager.NameNotFoundException nnfe) {
			LogFacade.error(TAG, "GooglePlayStorePackageNameNew not found");

			/* Now try the old package name */
			try {
				String GooglePlayStorePackageNameOld = "com.google.market";
				gmsPackageInfo = pm.getPackageInfo(GooglePlayStorePackageNameOld, PackageManager.GET_ACTIVITIES);
				if (LogFacade.isLoggable(TAG, 3)) {
					LogFacade.debug(TAG, "GooglePlayStorePackageNameOld Label [" + gmsPackageInfo.applicationInfo.loadLabel(pm) + "]");
				}
				result = true;
			} catch (PackageManager.NameNotFoundException nnfe2) {
				LogFacade.error(TAG, "GooglePlayStorePackageNameOld not found");
			}
		}
		return result;
	}

	/**
	 * Checks whether the device supports Google Play services
	 * @param context the application context
	 * @return true if device supports Google Play services, false otherwise
	 */
	public static boolean hasGooglePlayServices(Context context) {
		// Only SUCCESS counts. Any other result, such as an update being required, gives false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

}
