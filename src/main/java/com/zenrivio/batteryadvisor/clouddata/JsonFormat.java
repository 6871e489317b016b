/*
 * Converts between the lookup protocol's JSON and the app data types. buildRequestJson turns the
 * installed-app list into a request holding an apps array plus the device id and the calling
 * package name. parseAppList turns a reply's apps array into CloudAppData entries that all carry
 * one shared fetch time.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the utility functions for JSON object.
 */
public class JsonFormat {

    /**
     * Parses the applications list.
     * 
     * @param context the context
     * @param jsonResp the JSON response
     * @return the list
     */
    public static List<CloudAppData> parseAppList(Context context, String jsonResp) {

        // The time is read once, so every entry from one reply carries the same timestamp.
        long now = System.currentTimeMillis();

        List<CloudAppData> rslt = new ArrayList<CloudAppData>();

        try {

            JSONObject reps = new JSONObject(jsonResp);
            JSONArray apps = reps.getJSONArray("apps");

            for (int i = 0; i < apps.length(); i++) {
                JSONObject jsonApps = apps.getJSONObject(i);
                CloudAppData appData = new CloudAppData();

                // Entries whose respCode is 204 carry no data and are skipped.
                if (jsonApps.getInt("respCode") == 204) {
                    continue;
                }

                appData.setMeanDelta(jsonApps.getDouble("mean"));
                appData.setDeltaStdDev(jsonApps.getDouble("stdDev"));
                appData.setPackageName(jsonApps.getString("pack"));
                appData.setVersion(jsonApps.getInt("ver"));
                appData.setRating(jsonApps.getDouble("rating"));
                appData.setTime(now);
                rslt.add(appData);
            }
        } catch (JSONException e) {
            // A malformed reply, or an entry missing a field, ends parsing at that point. The
            // entries parsed before it are still returned, so the list may be partial or empty.
            LogFacade.verbose("JsonFormat", "jsonToObj", e);
        }

        return rslt;
    }

    /**
     * Creates the request JSON object.
     * 
     * @param context the context
     * @param finalAppList the final application list
     * @return the JSON object
     */
    public static JSONObject buildRequestJson(Context context, List<InstalledApp> finalAppList) {
        int index = 0;
        Iterator<InstalledApp> iterator = finalAppList.iterator();
        InstalledApp installedApp;
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            while (iterator.hasNext()) {

                installedApp = iterator.next();
                JSONObject jsonApp = new JSONObject();
                jsonApp.put("pack", installedApp.getPackageName());
                jsonApp.put("ver", installedApp.getVersionCode());
                if (jsonApp != null) {
                    // index counts the entries written, so two apps fill positions 0 and 1 in list
                    // order.
                    jsonArray.put(index++, jsonApp);
                }
            }

            jsonObj.put("apps", jsonArray);

            ContentResolver cr = context.getContentResolver();
            String androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

            jsonObj.put("deviceid", androidID);
            jsonObj.put("cname", context.getPackageName());

        } catch (JSONException e) {
            // A JSON error is only logged, so the caller may get an object missing later fields
            // such as deviceid or cname.
            LogFacade.verbose("JsonFormat", "getJSON", e);
        }

        if (LogFacade.isLoggable("JsonFormat", 0)) {
            LogFacade.debug("JsonFormat", jsonObj.toString());
        }

        return jsonObj;
    }
}
