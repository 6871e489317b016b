/*
 * Forwards every JunkFilouApi call to the service implementation found through ServiceManager.
 * When none is registered it answers fixed defaults: listener and notify calls do nothing, queries
 * return false, 0 or 0L, and each logs a warning. Callers may create a delegate per use, since a
 * successful lookup result is shared.
 */
package com.zenrivio.junkfilou;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

/**
 * Delegates to the registered JunkFilou service implementation.
 */
public final class JunkFilouDelegate implements JunkFilouApi {
	private static final String TAG = "JunkFilouDelegate";

	/**
	 * Shared by all delegates once any lookup succeeds; volatile so a value stored on one thread
	 * is seen by others.
	 */
	private static volatile JunkFilouApi SHARED_IMPL;

	/**
	 * Fixed for the life of this delegate: a delegate built before the service was registered
	 * keeps answering defaults even after the service appears.
	 */
	private JunkFilouApi delegate;

	public JunkFilouDelegate(final Context context) {
		delegate = SHARED_IMPL;
		if (null == delegate) {
			// Looks up the name that JunkFilouImpl.getName2 returns; a miss is not cached, so each
			// later construction retries the lookup.
			delegate = (JunkFilouApi) ServiceManager.getInstance(context).findService("mfe.mls");
			if (null != delegate) {
				SHARED_IMPL = delegate;
			} else {
				LogFacade.warn(TAG, "Implementation not found.");
			}
		}
	}

	@Override
	public void addListener(final JunkFilouListener listener) {
		if (null != delegate) {
			delegate.addListener(listener);
		} else {
			LogFacade.warn(TAG, "Do nothing.");
		}
	}

	@Override
	public boolean isFeatureEnabled2(String feature) {
		final boolean ret;
		// Without an implementation every feature reads as not enabled, so
		// FeatureGroup.anyFeatureEnabled gives false for a non-empty list.
		if (null != delegate) {
			ret = delegate.isFeatureEnabled2(feature);
		} else {
			ret = false;
			LogFacade.warn(TAG, "isFeatureEnabled() is returing " + ret + ".");
		}
		return ret;
	}

	@Override
	public void removeListener(final JunkFilouListener listener) {
		if (null != delegate) {
			delegate.removeListener(listener);
		} else {
			LogFacade.warn(TAG, "Do nothing.");
		}
	}

	@Override
	public boolean isFeatureVisible2(String feature) {
		final boolean ret;
		if (null != delegate) {
			ret = delegate.isFeatureVisible2(feature);
		} else {
			ret = false;
			LogFacade.warn(TAG, "isFeatureVisible() is returing " + ret + ".");
		}
		return ret;
	}

	@Override
	public boolean isFeaturePremium2(String feature) {
		final boolean ret;
		if (null != delegate) {
			ret = delegate.isFeaturePremium2(feature);
		} else {
			ret = false;
			LogFacade.warn(TAG, "isFeaturePremium() is returing " + ret + ".");
		}
		return ret;
	}

	@Override
	public int getSubscriptionType2() {
		final int ret;
		if (null != delegate) {
			ret = delegate.getSubscriptionType2();
		} else {
			// 0 is also what JunkFilouImpl returns with no backend attached, so callers cannot
			// tell the two cases apart.
			ret = 0;
			LogFacade.warn(TAG, "getSubscriptionType() is returing " + ret + ".");
		}

		return ret;
	}

	@Override
	public int getPreviousSubscriptionType2() {
		final int ret;
		if (null != delegate) {
			ret = delegate.getPreviousSubscriptionType2();
		} else {
			ret = 0;
			LogFacade.warn(TAG, "getPreviousSubscriptionType() is returing " + ret + ".");
		}
		return ret;
	}

	@Override
	public long getSubscriptionExpiryTime2() {
		final long ret;
		if (null != delegate) {
			ret = delegate.getSubscriptionExpiryTime2();
		} else {
			ret = 0L;
			LogFacade.warn(TAG, "getSubscriptionExpiryTime() is returing " + ret + ".");
		}
		return ret;
	}

	@Override
	public void notifyListeners() {
		if (null != delegate) {
			delegate.notifyListeners();
		} else {
			LogFacade.warn(TAG, "Do nothing.");
		}
	}

	@Override
	public void notifyListenersAsync() {
		if (null != delegate) {
			delegate.notifyListenersAsync();
		} else {
			LogFacade.warn(TAG, "Do nothing.");
		}
	}
}
