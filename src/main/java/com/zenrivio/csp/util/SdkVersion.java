package com.zenrivio.csp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.csp.common.PreferenceKeyType;

/**
 * The Class SdkVersion.
 */
public class SdkVersion {

    /**
     * Gets the sdk version.
     *
     * @param context
     *            the context
     * @return the sdk version
     */
    public static int getSdkVersion(Context context) {
        // The same string names both the preference file and the key inside it.
        SharedPreferences settings = context.getSharedPreferences(PreferenceKeyType.KEY_SDK_VERSION.toString(),
                Context.MODE_PRIVATE);
        // Returns 0 when nothing was stored.
        return settings.getInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), 0);
    }

    /**
     * Sets the sdk version.
     *
     * @param context
     *            the context
     * @param version
     *            the version
     */
    public static void setSdkVersion(Context context, int version) {
        // commit() writes synchronously, so an immediate getSdkVersion sees the new value.
        context.getSharedPreferences(PreferenceKeyType.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).edit()
                .putInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), version).commit();
    }

    /**
     * Checks if sdk is outdated.
     *
     * @param context
     *            the context
     * @return true, if is sdk outdated
     */
    public static boolean isSdkOutdated(Context context) {
        // The comparison is strictly less, so an equal stored version is not outdated. A
        // never-stored 0 counts as outdated whenever the current version is positive.
        return getSdkVersion(context) < CspRuntimeFlags.getCurrentSdkVersion(context);
    }
}
