/*
 * Contract for registering branding observers and for setting or reading the branding id and
 * state.
 */
package com.zenrivio.dynamicbranding;

public interface DynamicBrandingService {

    void registerObserver(BrandingListener observer);

    void unregisterObserver(BrandingListener observer);

    void setBrandingId(String bid);

    int getDynamicBrandingState();

    String getBrandingId();

}
