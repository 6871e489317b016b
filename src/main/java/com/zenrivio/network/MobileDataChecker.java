/*
 * On API 26 and above it asks TelephonyManager; below that it reads the global mobile_data
 * setting. Any exception makes the answer false.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.intel.android.logging.LogFacade;

/**
 * Tells whether mobile data is switched on.
 */
final class MobileDataChecker {

    private MobileDataChecker() {
    }

    static boolean isEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // A missing telephony service counts as mobile data off.
                return (null != tm) && tm.isDataEnabled();
            }
            // A missing setting defaults to 1, so it counts as on.
            return 0 != Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1);
        } catch (Exception e) {
            // Reading the state needs READ_PHONE_STATE on some versions.
            LogFacade.info("MobileDataChecker", "isEnabled()", e);
            return false;
        }
    }
}
