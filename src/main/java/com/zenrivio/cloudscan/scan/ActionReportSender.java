/*
 * Sends stored action reports to the backup report server on a background thread. sendReports
 * starts at most one worker at a time, guarded by the static sending flag under lock. The worker
 * checks connectivity, loads pending reports from ActionReportStore, and posts them in batches
 * built by ActionReportRequestGenerator. Reports are removed from the store only after an HTTP 200
 * reply, so failed batches stay stored for a later call.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

// Primary class to handle sending action reports to the back-end.
public class ActionReportSender {
    /**
     * lock guards sending, which is true while a worker thread exists; sendPendingReports clears
     * it when it returns.
     */
    static private Object lock = new Object();
    static private boolean sending = false;

    // Send pending action reports in separate thread
    static public void sendReports(final Context context) {
        synchronized (lock) {
            // A call made while a worker runs is dropped, not queued, and the running worker has
            // already loaded its reports. Reports stored in the meantime are picked up only by a
            // later call.
            if (sending) {
                // already sending, ignore this request
                return;
            } else {
                sending = true;
            }
        }

        // Start separate thread with minimum priority
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendPendingReports(context);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // Primary thread routine to spin through pending reports and send them out
    // in batches.
    static private void sendPendingReports(Context context) {
        boolean shouldContinue = true;
        List<ActionReport> reports = null;
        List<ActionReport> reportsPerRequest = null;
        int batchSize = 32; // default batch size
        // Without an allowed network nothing is loaded and the loop is skipped. The SettingsStore
        // debug setting is set to true here and to false otherwise.
        if (!isNetworkAllowed(context)) {
            shouldContinue = false;
            SettingsHolder.getInstance(context).setDebug(true);
        } else {
            SettingsHolder.getInstance(context).setDebug(false);
            reports = ActionReportStore.getInstance(context).getPendingReports();
        }
        // Each pass removes up to 32 reports from the in-memory list, so the loop ends once every
        // loaded report has been tried, whether or not each post succeeded.
        while (shouldContinue && reports != null && reports.size() > 0) {
            // Send the pending reports in batches.
            HttpURLConnection urlConnection = null; 
            int respCode = 0;
            
            reportsPerRequest = ActionReportRequestGenerator.takeBatch(reports, batchSize);            
            HashMap<String, String> headers = ActionReportRequestGenerator.buildHeaders(context, reportsPerRequest);
            if (headers != null && headers.size() > 0){
                    try{
                        CloudScanSwitch.ServerConfig backupServer = ActionReportRequestGenerator.getServerConfig(context);
                        urlConnection = com.zenrivio.network.HttpConnectionFactory.createConnection(context, new URL(backupServer.url));
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        String content = null; 
                        // Every entry except Body becomes a request property. Body is held back
                        // because request properties must be set before getOutputStream opens the
                        // connection, and HashMap iteration order does not put Body last.
                        for(int i = 0; i < headers.size();i++) {
                              String field = (String)headers.keySet().toArray()[i];
                              String value = headers.get(field);

                              if (LogFacade.isLoggable("ActionReportSender", Log.DEBUG) && "Body".equals(field)) {
                                  LogFacade.debug("ActionReportSender", "request value :\n" + value);
                              }
                              if ("Body".equals(field)) { // body part  
                                 content = value;// send in last
                              } else {
                                 urlConnection.setRequestProperty(field, value);
                              }         
                        }
                        OutputStream output = urlConnection.getOutputStream();
                        // The body goes out as UTF-8 bytes, matching the encoding declared in the
                        // XML document.
                        output.write(content.getBytes("UTF-8"));          
                        output.close();
                        respCode = urlConnection.getResponseCode();
                        if (LogFacade.isLoggable("ActionReportSender", Log.DEBUG)) {
                            LogFacade.debug("ActionReportSender", "Action report code is " + respCode);
                        }
                        // Only a 200 reply removes the batch from the store. Other codes or
                        // exceptions leave it stored, though it is not retried within this run.
                        if (respCode == HttpURLConnection.HTTP_OK) {
                            ActionReportStore.getInstance(context).removeReports(reportsPerRequest);
                            LogFacade.debug("ActionReportSender", "Action reported");
                        }
                        
                    } catch (Exception ex) {
                        LogFacade.verbose("ActionReportSender", "", ex);
                    } finally {
                        if (urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }
            }
        }
        // Clearing the flag under the same lock lets the next sendReports call start a new worker.
        synchronized (lock) {
            sending = false; // release lock
        }
    }

    // Check whether the network may be used for sending reports.
    static private boolean isNetworkAllowed(Context context) {
        boolean ret = false;
        // While the action report manager is active only Wi-Fi counts; otherwise any connected
        // network does.
        if (ActionReportManager.getInstance(context).isActive()) {
            ret = ClientUtils.isWifiConnected(context);
        } else {
            ret = ClientUtils.isNetworkConnected(context);
        }
        return ret;
    }

}
