package com.zenrivio.utils;

import android.content.Context;

/**
 * A lazily created single shared instance; isAllowed returns true for any context.
 */
public class AlwaysAllowRestriction implements FeatureCheck {

  static private AlwaysAllowRestriction sInstance = null;

  synchronized static  public FeatureCheck getInstance() {
    if (sInstance == null)
    {
      sInstance = new AlwaysAllowRestriction();
    }
    return sInstance;
  }

  @Override
  synchronized public boolean isAllowed(Context context) {
    return true;
  }

}
