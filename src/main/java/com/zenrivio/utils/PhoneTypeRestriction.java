/*
 * Allows a feature depending on whether the device's telephony phone type equals a configured one,
 * with the answer optionally inverted. getInstance hands out one shared instance per phone type
 * and invert flag. isAllowed works out its answer once and caches it in that instance.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.logging.LogFacade;

public class PhoneTypeRestriction implements FeatureCheck {

  /**
   * Two lazily created maps keyed by phone type, one for plain checks and one for inverted checks.
   * Both are only touched under the class lock in getInstance.
   */
  static private SparseArray<FeatureCheck> sInstancesByType = null;
  static private SparseArray<FeatureCheck> sInstancesInverted = null;
  private final int mPhoneType;
  private final boolean mInvert;
  private Boolean mResult = null;

  protected PhoneTypeRestriction(int phoneType, boolean invert) {
    mPhoneType = phoneType;
    mInvert = invert;
  }

  synchronized static public FeatureCheck getInstance(int phoneType, boolean invert) {
    SparseArray<FeatureCheck> instances;
    if (!invert) {
      if (sInstancesByType == null) {
        sInstancesByType = new SparseArray<FeatureCheck>();
      }
      instances = sInstancesByType;
    }
    else {
      if (sInstancesInverted == null) {
        sInstancesInverted = new SparseArray<FeatureCheck>();
      }
      instances = sInstancesInverted;
    }
    FeatureCheck instance = instances.get(phoneType);
    if (instance == null) {
      instance = new PhoneTypeRestriction(phoneType, invert);
      instances.put(phoneType, instance);
    }

    return instance;
  }

  /**
   * The first call decides for good: later calls return mResult whatever context they pass. With
   * no telephony service, the match is false. For PHONE_TYPE_NONE, a match also requires that the
   * package manager not report FEATURE_TELEPHONY. The final XOR with mInvert flips the answer; for
   * example, a GSM check with invert on, run on a GSM device, gives false.
   */
  @Override
  synchronized public boolean isAllowed(Context context) {
    if (mResult != null) {
      return mResult;
    }

    boolean ret = false;

    TelephonyManager tm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      ret = (phoneType == mPhoneType);
      if (LogFacade.isLoggable("TelephonyRestriction", Log.DEBUG)) {
        LogFacade.debug("TelephonyRestriction", "ret: " + ret);
      }
    }

    if (mPhoneType == TelephonyManager.PHONE_TYPE_NONE && ret) {

        PackageManager pm  = context.getPackageManager();
        if (pm != null){
          ret = !(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        }
        if (LogFacade.isLoggable("TelephonyRestriction", Log.DEBUG)) {
          LogFacade.debug("TelephonyRestriction", "check FEATURE_TELEPHONY ret: " + ret);
        }

    }

    mResult = (ret != mInvert);
    if (LogFacade.isLoggable("TelephonyRestriction", Log.DEBUG)) {
      LogFacade.debug("TelephonyRestriction", "mResult: " + mResult);
    }

    return mResult.booleanValue();
  }
}
