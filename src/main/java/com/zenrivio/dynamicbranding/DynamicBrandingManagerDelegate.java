/*
 * Forwards every DynamicBrandingService call to the implementation registered as
 * "mfe.dynamic-branding" in the ServiceManager, which is looked up once when the delegate is
 * built. If the lookup finds nothing, each call logs a warning instead. Void methods then do
 * nothing, getDynamicBrandingState returns 0 and getBrandingId returns an empty string.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public final class DynamicBrandingManagerDelegate implements DynamicBrandingService {

    /**
     * Tag used for logging
     */
    private static final String TAG = "DynamicBrandingManagerDelegate";

    /**
     * Null when the lookup failed. Because the field is final it stays null for this delegate's
     * whole life, which is why every method checks it.
     */
    private final DynamicBrandingService implementation;

    public DynamicBrandingManagerDelegate(Context context) {
        implementation = (DynamicBrandingService) ServiceManager.getInstance(context).findService("mfe.dynamic-branding");
        if (implementation == null) {
            LogFacade.warn(TAG, "Implementation not found.");
        }
    }

    @Override
    public void registerObserver(final BrandingListener observer) {
        if (implementation != null) {
            implementation.registerObserver(observer);
        } else {
            LogFacade.warn(TAG, "startDynamicBranding() do nothing.");
        }
    }

    @Override
    public void unregisterObserver(final BrandingListener observer) {
        if (implementation != null) {
            implementation.unregisterObserver(observer);
        } else {
            LogFacade.warn(TAG, "unregisterDynamicBrandingObserver() do nothing.");
        }
    }

    @Override
    public void setBrandingId(final String bid) {
        if (implementation != null) {
            implementation.setBrandingId(bid);
        } else {
            LogFacade.warn(TAG, "setBrandingId() do nothing.");
        }
    }

    @Override
    public int getDynamicBrandingState() {
        if (implementation != null) {
            return implementation.getDynamicBrandingState();
        }
        LogFacade.warn(TAG, "getDynamicBrandingState() returing 0.");
        // 0 is the fallback state whenever no implementation was found.
        return 0;
    }

    @Override
    public String getBrandingId() {
        if (implementation != null) {
            return implementation.getBrandingId();
        }
        LogFacade.warn(TAG, "getBrandingId() returing empty string.");
        // Callers get an empty string rather than null when no implementation was found.
        return "";
    }
}
