/*
 * Reports whether the device declares GPS or telephony hardware through
 * PackageManager.hasSystemFeature.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class FeatureUtils
{
    protected static boolean hasGpsFeature(Context context)
    {
        return hasFeature(context, "android.hardware.location.gps");
    }

    private static boolean hasFeature(Context context, String feature)
    {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(feature);
    }

    /**
     * The model is compared case-insensitively with both emulator names before PackageManager is
     * consulted at all.
     */
    protected static boolean hasTelephonyFeature(Context context)
    {
        // Emulator builds are treated as having telephony.
        if ( DeviceIdUtils.getDeviceModel().equalsIgnoreCase("sdk") || DeviceIdUtils.getDeviceModel().equalsIgnoreCase("google_sdk"))
            return true;
        else
            return hasFeature(context, "android.hardware.telephony");
    }
}
