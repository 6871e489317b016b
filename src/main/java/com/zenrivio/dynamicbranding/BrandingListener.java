package com.zenrivio.dynamicbranding;

/**
 * Add listener to receive refreshing result notifications.
 * 
 * Branding may take some time, BrandingListener is to listen to result reporting of branding.
 */
public interface BrandingListener {
    /**
     * branding started.
     */
    void onBrandingStarted();
    
    /**
     * content result.
     * 
     * @param result (0: success; others: failure)
     */
    void onContentResult(int result);
    
    /**
     * secondary plug-in result.
     * 
     * @param result (0: success; others: failure)
     */
    void onSecondaryResult(int result);
    
    /**
     * branding finished with a result.
     * 
     * @param result (0: success; others: failure)
     */
    void onBrandingFinished(int result);
}
