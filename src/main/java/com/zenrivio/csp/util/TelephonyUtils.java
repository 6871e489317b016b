package com.zenrivio.csp.util;

import android.content.Context;

/**
 * The Class TelephonyUtils.
 */
public class TelephonyUtils {

    /**
     * Checks for telephony.
     *
     * @param context
     *            the context
     * @return true, if successful
     */
    public static boolean hasTelephony(Context context) {
        // emulator builds are treated as having telephony
        if (AppUtils.getProduct().equalsIgnoreCase("sdk") || AppUtils.getProduct().equalsIgnoreCase("google_sdk")) {
            return true;
        }
        // Any other product falls through to the PackageManager feature flag for telephony.
        return hasSystemFeature2(context, "android.hardware.telephony");
    }

    /**
     * Checks for system feature.
     *
     * @param context
     *            the context
     * @param feature
     *            the feature
     * @return true, if successful
     */
    private static boolean hasSystemFeature2(Context context, String feature) {
        // context must not be null, because it is dereferenced without a check.
        return context.getPackageManager().hasSystemFeature(feature);
    }

}
