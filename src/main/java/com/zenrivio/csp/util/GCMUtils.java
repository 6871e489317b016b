/*
 * Handles JSON command messages and push-channel registration. parseLoggingCommand maps the
 * message's "command_string" to 1, 0 or -1, and addCommandStatus adds a "command_status" field and
 * returns the serialised result. registerGcm stores a value in the instanceId field and passes the
 * id obtained from it for the project to McCSPClientImpl.UpdateChannelInfo. unregisterGcm later
 * hands that same stored field to a background AsyncTask, so it acts on whatever the most recent
 * registerGcm call stored.
 */
package com.zenrivio.csp.util;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.McCSPClientImpl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class GCMUtils.
 */
public final class GCMUtils {

    /** The tag. */
    private final String tag = "GCMUtils";

    /** The instance id. */
    com.google.android.gms.b.a instanceId;

    /**
     * Parses the logging command.
     *
     * @param message the message
     * @return 1 to enable logging, 0 to disable logging, -1 otherwise
     * @throws JSONException the JSON exception
     */
    public static int parseLoggingCommand(String message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message);
        int retValue = -1;
        // A missing command_string key makes getString throw JSONException to the caller instead
        // of producing -1.
        String commandString = jsonObject.getString("command_string");
        if (commandString != null) {
            // Matching ignores case, so "ENABLE_LOGGING" gives 1; any other text leaves -1.
            if (commandString.equalsIgnoreCase("enable_logging")) {
                retValue = 1;
            } else if (commandString.equalsIgnoreCase("disable_logging")) {
                retValue = 0;
            }

        }
        return retValue;
    }

    /**
     * Adds the command status.
     *
     * @param message the message
     * @param statusSting the status sting
     * @return the string
     * @throws JSONException the JSON exception
     */
    public static String addCommandStatus(String message, String statusSting) throws JSONException {
        JSONObject jsonObject = new JSONObject(message);
        // put replaces any command_status value the message already had.
        jsonObject.put("command_status", statusSting);
        return jsonObject.toString();
    }

    /**
     * Unregister Task.
     *
     */
    private class UnregisterTask extends AsyncTask<com.google.android.gms.b.a, Void, Void> {
        @Override
        protected Void doInBackground(com.google.android.gms.b.a... instance) {
            if (instance.length == 0)
                return null;
            for (com.google.android.gms.b.a iid : instance) {
                try {
                    // Null entries are skipped, so an instanceId that was never set passes through
                    // without a call.
                    if (iid != null) {
                        iid.a();
                    }
                } catch (IOException e) {
                    // An IOException for one entry is logged and the loop continues with the
                    // remaining entries.
                    LogRouter.error("GCM Unregister fail: ", e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Unregister for GCM messages
     *
     */
    public void unregisterGcm() {
        // execute runs the work off the calling thread, so this method returns before it has
        // finished.
        new UnregisterTask().execute(instanceId);
    }

    /**
     * Registers for GCM
     *
     */
    public boolean registerGcm(String gcmProjectId, Context context) {
        String regId;
        boolean retState = false;
        // Only the empty string is rejected here; any other value, null included, goes on to the
        // lookup below.
        if ("".equals(gcmProjectId)) {
            CloudEventLogger.getInstance(context).logException(tag, "RegisterGCM() channel key is empty");
            return retState;
        }

        try {
            // The field is overwritten on every call that reaches this line, which is what
            // unregisterGcm later uses.
            instanceId = com.google.android.gms.b.a.a(context);
            regId = instanceId.a(gcmProjectId);
            LogRouter.verbose(tag, "GCM Id obtained");
        } catch (IOException ex) {
            // On an IOException the error goes to CloudEventLogger and false is returned without
            // updating channel info.
            CloudEventLogger.getInstance(context).logException(tag, "RegisterGCM() GCM Registration error: " + ex.toString());
            return retState;
        }
        // A null or empty id also returns false before the client is contacted.
        if (regId == null || "".equals(regId)) {
            CloudEventLogger.getInstance(context).logException(tag, "RegisterGCM() GCM ID is null or empty");
            return retState;
        }

        McCSPClientImpl mcclient = McCSPClientImpl.getInstance(context);
        // True therefore means an id was obtained and UpdateChannelInfo reported success for it.
        retState = mcclient.UpdateChannelInfo(regId);

        return retState;
    }

} // GCMUtils class end
