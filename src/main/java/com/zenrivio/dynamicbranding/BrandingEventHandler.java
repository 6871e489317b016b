package com.zenrivio.dynamicbranding;

import org.json.JSONObject;

import java.util.Map;

/**
 * Callbacks of a dynamic branding pass. DynamicBrandingManager implements it and forwards every
 * event to one inflated child handler (e.g. a branding cooperator); the branding requests call it.
 */
public interface BrandingEventHandler {

    /**
     * The branding ID changed; an empty ID means branding was reset.
     */
    void onBrandingIdChanged(String bid);

    /**
     * Adds or overwrites headers of the primary request.
     */
    void onPrepareHeaders(Map<String, String> headers);

    /**
     * Adds or overwrites parameters of the primary request.
     */
    void onPrepareParameters(Map<String, Object> params);

    /**
     * Adds or overwrites headers of the secondary request.
     */
    void onPrepareSecondaryHeaders(Map<String, String> headers);

    /**
     * Adds or overwrites parameters of the secondary request.
     */
    void onPrepareSecondaryParameters(Map<String, Object> params);

    /**
     * Received configuration settings; restoreInfo holds the values they replaced.
     */
    void onReceiveConfiguration(JSONObject config, JSONObject restoreInfo);

    /**
     * Received provisioning settings; restoreInfo holds the values they replaced.
     */
    void onReceiveProvision(JSONObject provision, JSONObject restoreInfo);

    /**
     * Received general information; restoreInfo holds the values it replaced.
     */
    void onReceiveGeneralInfo(JSONObject info, JSONObject restoreInfo);

    /**
     * The primary content was saved to the given directory.
     */
    void onContentDownloaded(String path);

    /**
     * The secondary content was saved to the given directory.
     */
    void onSecondaryContentDownloaded(String path);
}
