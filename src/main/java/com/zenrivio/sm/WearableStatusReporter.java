/*
 * Requests wearable data and a location through WearableManager and turns them into
 * WearableStatusCommand sends. onData stores the state from the first JSON element, caches the
 * array in the static lastWearableData and starts LocationUtil. onLocation writes the location
 * into the array onData cached most recently, sends the command with current status values, and
 * starts GeoResolverService with the location.
 */
package com.zenrivio.sm;

import android.content.Context;
import android.content.Intent;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.CommandHandler;
import com.zenrivio.property.UserProperties;
import com.zenrivio.sm.commands.WearableStatusCommand;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.managers.LocationUtil;
import com.wearable.service.GeoResolverService;
import com.wearable.service.WearableManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearableStatusReporter {

    private static final String TAG = WearableStatusReporter.class.getSimpleName();

    /**
     * Shared by every call and both callbacks. onData replaces it, and onLocation updates it.
     */
    private static JSONArray lastWearableData = null;


    public static void
    reportWearableStatus(final Context context, final ConfigManager2 config) {

        final WearableManager service = WearableManager.getInstance(context);

        // Clears the stored values first, so stale data does not persist if no callback arrives.
        AppConfigStore.getInstance(context).setWearableLocation("");
        AppConfigStore.getInstance(context).setWearableState("");
        service.requestData(
                new WearableManager.Callback() {

                    @Override
                    public void onLocation(String loc) {
                        LogFacade.debug(TAG, "------------------- location api returned loc is !" + loc);
                        AppConfigStore.getInstance(context).setWearableLocation(loc);
                        lastWearableData = updateLocation(lastWearableData, loc);

                        new WearableStatusCommand(context,
                                lastWearableData,

                                StatusUtils.getFeatureStatus(context),
                                StatusUtils.getVsmStatus(context, config),
                                StatusUtils.getWsStatus(context)
                        ).send((CommandHandler) null);

                        context.startService(new Intent(context, GeoResolverService.class).putExtra("loc", loc));
                        LogFacade.debug(TAG, "wr -----------------------------  for wearable Command Completed!");
                    }

                    @Override
                    public void onData(JSONArray data) {
                        // Syncing requires the wearable component to be both displayed and
                        // enabled, and the user to be registered.
                        boolean sync = MSSComponentConfig.EWear.isDisplayed(context);
                        sync = sync && MSSComponentConfig.EWear.isEnabled(context);

                        if (UserProperties.getBoolean4(context, "user_registered") && sync) {
                            AppConfigStore.getInstance(context).setWearableState(getStateFromJson(data));

                            lastWearableData = data;
                            new LocationUtil(context).start();
                        } else {
                            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send wr wearable Command!");
                        }
                    }
                }
        );
    }


    /**
     * Replaces "loc" only when the first element already has a non-null "loc". The array is
     * changed in place and the same reference is returned, and JSON errors are logged.
     */
    private static JSONArray updateLocation(JSONArray data, String loc) {
        try {
            JSONObject json = data.getJSONObject(0);
            if (json != null && (!json.isNull("loc")))
                json.put("loc", loc);
        } catch (JSONException e) {
            LogFacade.error(TAG, " ----- JSONException -- " + e.getMessage());
        }
        return data;
    }

    private static String getStateFromJson(JSONArray json) {
        // Falls back to "2" when the first element has no non-null "st" or parsing fails.
        String state = "2";
        try {
            JSONObject json_data = json.getJSONObject(0);
            if (json_data != null && (!json_data.isNull("st")))
                state = json_data.getString("st");

        } catch (JSONException e) {
            LogFacade.info(TAG, "getStateFromJSON: ", e);
        }
        return state;

    }

}
