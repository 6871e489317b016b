/*
 * Sends the collected battery report to the cloud and clears the collected data once the server
 * accepts it. execute checks the network, asks DataCollectionManager for the report JSON and
 * passes it to postReport. postReport builds a POST to a per-device status path, sends it, and
 * calls clearReportData on a 200 reply. On any other outcome the collected data is kept for a
 * later run. Errors while collecting, building or sending are caught, and they are logged only
 * when debug logging is on.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.datacollect.DataCollectionManager;
import com.zenrivio.network.SecureHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Battery Advisor cloud report task.
 */
public class CloudReportTask implements CloudTask {

    /** The application context. */
    private Context context;

    /**
     * Instantiates a new cloud report task.
     * 
     * @param context the context
     */
    public CloudReportTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Post report.
     * 
     * @param server the server
     * @param jsonObject the json object
     */
    private void postReport(CloudServer server, JSONObject jsonObject) {

        // A null server or report ends the attempt before any request is built, and nothing is
        // cleared.
        if ((server == null) || (jsonObject == null)) {

            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.debug("CloudReportTask", "server = " + server + " jsonObj = " + jsonObject);
            }

            return;
        }

        // createReportPost returns null when building the URL or headers threw.
        HttpPost httpPost = createReportPost(server);

        if (httpPost == null) {
            LogFacade.debug("CloudReportTask", "httpPost = null");
            return;
        }

        try {

            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.debug("CloudReportTask", jsonObject.toString());
            }

            StringEntity se = new StringEntity(jsonObject.toString(), HTTP.UTF_8);

            se.setContentType("application/json");

            httpPost.setEntity(se);

        } catch (UnsupportedEncodingException unSupported) {
            LogFacade.verbose("CloudReportTask", "", unSupported);
            return;
        }

        HttpClient httpClient = null;

        try {
            httpClient = new SecureHttpClient(context);

            HttpResponse httpResponse;
            LogFacade.debug("CloudReportTask", "send report to server.");

            httpResponse = httpClient.execute(httpPost);

            // The status code is read here only for the debug log; the decision to clear the data
            // is made separately below.
            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG) && (httpResponse != null)
                    && (httpResponse.getStatusLine() != null)) {
                int code = httpResponse.getStatusLine().getStatusCode();
                LogFacade.debug("CloudReportTask", "response code = " + code);
            }

            if (httpResponse != null) {
                StatusLine statusLine = httpResponse.getStatusLine();

                HttpEntity entity = httpResponse.getEntity();

                if (statusLine != null && (entity != null)) {
                    final int STATUS_CODE_VALUE = 200;
                    int statuscode = statusLine.getStatusCode();
                    // Only a 200 with a non-null status line and entity clears the report, so a
                    // rejected or bodiless reply keeps the data for the next attempt.
                    if (STATUS_CODE_VALUE == statuscode) {
                        DataCollectionManager.getInstance(context).clearReportData();
                    }
                }
            }
        } catch (ClientProtocolException protocolException) {

            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.verbose("CloudReportTask", "", protocolException);
            }

        } catch (Exception exception) {

            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.verbose("CloudReportTask", "", exception);
            }

        } finally {

            // Shutting down this call's connection manager releases its connections on both
            // success and failure.
            if (httpClient != null) {
                ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();

                if (clientConnectionManager != null) {
                    clientConnectionManager.shutdown();
                }
            }
        }
    }

    /**
     * Creates the report post.
     * 
     * @param server the cloud server
     * @return the http post
     */
    private HttpPost createReportPost(CloudServer server) {
        HttpPost httpPost = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The URL is the server address followed directly by the device's ANDROID_ID and then
            // "/battery/status".
            String androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(server.address);
            stringBuilder.append(androidID);
            stringBuilder.append("/battery/status");
            String url = stringBuilder.toString();
            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.debug("CloudReportTask", url);
            }
            httpPost = new HttpPost(url);
            httpPost.addHeader("X-McAfee-REP-API", server.apiVersion);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.apiName);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (Exception protocolException) {
            // Any exception leaves httpPost null, which postReport treats as no request to send.
            if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                LogFacade.verbose("CloudReportTask", "", protocolException);
            }
        }
        return httpPost;
    }

    /**
     * Execute report task.
     * 
     * @param server the cloud server
     */
    @Override
    public void execute(CloudServer server) {
        // Without a network the report is neither collected nor sent, so nothing is cleared and
        // the data waits for the next trigger.
        if (NetworkUtils.isNetworkAvailable(context)) {
            try {
                DataCollectionManager dataCollectionManager = DataCollectionManager.getInstance(context);
                JSONObject jsonObject = dataCollectionManager.collectReportData();
                postReport(server, jsonObject);
            } catch (Exception e) {
                if (LogFacade.isLoggable("CloudReportTask", Log.DEBUG)) {
                    LogFacade.verbose("CloudReportTask", "", e);
                }
            }
        } else {
            LogFacade.debug("CloudReportTask", "Network isn't available, ignore this report trigger.");
        }
    }
}
