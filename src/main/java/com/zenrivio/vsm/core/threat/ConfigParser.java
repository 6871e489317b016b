/*
 * Turns a JSON text whose "values" array holds objects with "path" and "isWatched" members into
 * WatchPath entries, in array order. Any error, such as a missing key or a non-object element, is
 * logged and ends the loop, so the returned list, never null, keeps only the entries parsed before
 * it.
 */
package com.zenrivio.vsm.core.threat;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.intel.android.logging.LogFacade;

/**
 * Parser for the file monitor configuration.
 */
public class ConfigParser {

    /**
     * Parses the JSON config string and returns the list of configured paths.
     */
    public static List<WatchPath> parseConfig(String config) {
        List<WatchPath> configurations = new LinkedList<WatchPath>();

        // The full config string is built and logged only when debug output for this tag is
        // enabled.
        if (LogFacade.isLoggable("FileMonitorUtils:parseConfig", 3)) {
            LogFacade.debug("FileMonitorUtils:parseConfig", "config string: " + config);
        }

        try {
            JSONObject obj = new JSONObject(config);
            JSONArray arr = obj.getJSONArray("values");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = (JSONObject) arr.opt(i);
                if (LogFacade.isLoggable("FileMonitorUtils:parseConfig", 3)) {
                    LogFacade.debug("FileMonitorUtils:parseConfig", item.toString());
                }

                WatchPath configuration = new WatchPath(item.getString("path"),
                        item.getBoolean("isWatched"));
                configurations.add(configuration);
            }
        } catch (Exception ex) {
            LogFacade.verbose("FileMonitorUtils:parseConfig", "parse config exception", ex);
        }

        return configurations;
    }
}
