/*
 * Adds per-subscription lookups that call hidden SubscriptionManager, SmsManager and
 * TelephonyManager methods through ReflectionUtils. getSubId first turns a slot index into a
 * subscription id. The array type it returns, and the parameter type the per-subscription methods
 * are called with (int above API 21, long otherwise), both depend on the OS level. Each reflective
 * lookup catches any exception and falls back to the parent's single-SIM answer. So on a device
 * without these hidden methods, it answers like the parent: only for subscription 0, and 0 or null
 * for the rest.
 */
package com.zenrivio.capability.telephony.provider;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.AttributeSet;

import com.zenrivio.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class TelephonyCapabilityProvider extends LegacyTelephonyCapabilityProvider {
    /**
     * Set once at construction and returned as is by isLegacyDevice.
     */
    private final boolean supportsSubscriptions;

    public TelephonyCapabilityProvider(Context context, AttributeSet capabilityAttributes) {
        super(context, capabilityAttributes);
        // True on API 19 and above.
        supportsSubscriptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public boolean isLegacyDevice() {
        return supportsSubscriptions;
    }

    /**
     * Calls the hidden static SubscriptionManager.getSubId(int) and takes the first element of the
     * returned array: int[] above API 21, long[] on 21 and below, narrowed to int. A null or empty
     * array throws here, and callers treat that like any reflection failure and use their
     * fallback.
     */
    private static final int getSubId(int subscriptionId) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int subId;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            subId = ((int[])ReflectionUtils.invokeStaticByName("android.telephony.SubscriptionManager", "getSubId", new Class[]{int.class}, new Object[]{subscriptionId}))[0];
        }
        else {
            subId = (int)((long[])ReflectionUtils.invokeStaticByName("android.telephony.SubscriptionManager", "getSubId", new Class[]{int.class}, new Object[]{subscriptionId}))[0];
        }
        return subId;
    }

    @Override
    public int getSimState(int subscriptionId) {
        // Ignores subscriptionId and reports the default SIM's value.
        return getDefaultSimState();
    }


    @Override
    public String getSubscriberId(int subscriptionId) {
        String simOperator = null;

        try {
            int subId = getSubId(subscriptionId);
            Object telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            // The parameter class must match the hidden method's signature for the level; the same
            // int subId is passed in both branches.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, "getSubscriberId", new Class[]{int.class}, subId);
            }
            else {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, "getSubscriberId", new Class[]{long.class}, subId);
            }
        }
        catch (Exception ex) {
            // Any failure lands here, whether a missing hidden method or a slot with no
            // subscription. The parent then answers only for subscription 0.
            simOperator = super.getSubscriberId(subscriptionId);
        }

        return simOperator;
    }

    @Override
    public int getNetworkType(int subscriptionId) {
        int networkType = 0;
        try {
            networkType = (int) ReflectionUtils.invokeMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "getSimState", new Class[]{int.class}, subscriptionId);
        }
        catch (Exception ex) {
            // The parent returns the default SIM's network type for subscription 0, and 0
            // otherwise.
            networkType = super.getNetworkType(subscriptionId);
        }

        return networkType;
    }

    @Override
    public String getSimOperator(int subscriptionId) {
        String simOperator = null;

        try {
            // Uses the per-subscriber method name from API 21. Below that, the getLine1Number name
            // is used, still with one argument of the level's subscription type.
            String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? "getLine1NumberForSubscriber": "getLine1Number";
            int subId = getSubId(subscriptionId);
            Object telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, methodName, new Class[]{int.class}, subId);
            }
            else {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, methodName, new Class[]{long.class}, subId);
            }
        }
        catch (Exception ex) {
            // The parent returns the default line number for subscription 0, and null otherwise.
            simOperator = super.getSimOperator(subscriptionId);
        }

        return simOperator;
    }

    @Override
    public String getDefaultSimOperator() {
        String simOperator = null;

        try {
            // The default here follows the default SMS subscription, not slot 0. The boxed Integer
            // is unboxed, so a null return throws and takes the fallback.
            int defaultSmsSubId = (Integer) ReflectionUtils.invokeStatic(SmsManager.class, "getDefaultSmsSubscriptionId", null, new Object[0]);
            Object telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, "getSubscriberId", new Class[]{int.class}, defaultSmsSubId);
            }
            else {
                simOperator = (String) ReflectionUtils.invokeMethod(telephonyManager, "getSubscriberId", new Class[]{long.class}, defaultSmsSubId);
            }
        }
        catch (Exception ex) {
            // getDefaultSubscriberId still applies the READ_PHONE_STATE check.
            simOperator = getDefaultSubscriberId();
        }

        return simOperator;
    }

    @Override
    public int getDefaultPhoneType() {
        int simCount = 0;

        try {
            // Returns the count from the hidden TelephonyManager.getSimCount(). On failure the
            // parent's fixed 1 is used.
            simCount = (int) ReflectionUtils.invokeMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "getSimCount", null);
        }
        catch(Exception ex) {
            simCount = super.getDefaultPhoneType();
        }

        return simCount;
    }
}
