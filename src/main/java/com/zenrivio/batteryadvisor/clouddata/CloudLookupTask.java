/*
 * Runs one cloud lookup. It lists the installed packages that pass the rank filter and sends them
 * as JSON in a POST to the server. It then parses the reply into per-package results and replaces
 * the stored results with them. execute drives these steps in that order, building the body first
 * and posting only when a network is reported available. Failures come back as null or empty
 * results, and execute writes to the database only when the parsed reply is non-empty.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.rank.filter.RankAppFilter;
import com.zenrivio.network.SecureHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Battery Advisor cloud lookup task.
 */
public class CloudLookupTask implements CloudTask {

    private static final String TAG = "CloudLookupTask";

    /** The application context. */
    private Context context;

    /**
     * Instantiates a new cloud lookup task.
     * 
     * @param context the context
     */
    public CloudLookupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Post lookup request.
     * 
     * @param server the cloud server
     * @param jsonObj the JSON object
     * @return the response string
     */
    private String postLookup(CloudServer server, JSONObject jsonObj) {

        // Returns the response body only for a 200 reply that has both a status line and an
        // entity. Any other status, a failed request or a failure to build the post gives null.
        String ret = null;
        HttpPost httpPost = createLookupPost(server);

        if (httpPost == null) {
            return ret;
        }

        try {

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, jsonObj.toString());
            }

            StringEntity se = new StringEntity(jsonObj.toString(), HTTP.UTF_8);

            se.setContentType("application/json");

            httpPost.setEntity(se);

        } catch (UnsupportedEncodingException e) {
            return ret;
        }

        HttpClient httpClient = null;
        try {
            // A new client is made for every lookup. Its connection manager is shut down in the
            // finally block, which releases its connections whether the request succeeded or
            // threw.
            httpClient = new SecureHttpClient(context);

            HttpResponse httpResponse;

            httpResponse = httpClient.execute(httpPost);

            if (httpResponse != null) {
                StatusLine statusLine = httpResponse.getStatusLine();

                HttpEntity entity = httpResponse.getEntity();

                if (statusLine != null && entity != null) {
                    int statuscode = statusLine.getStatusCode();
                    if (200 == statuscode) {
                        ret = EntityUtils.toString(httpResponse.getEntity());

                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, ret);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFacade.verbose(TAG, "HTTP execute error", e);
        } finally {
            if (httpClient != null) {
                ClientConnectionManager cm = httpClient.getConnectionManager();
                if (cm != null) {
                    cm.shutdown();
                }
            }
        }

        return ret;
    }

    /**
     * Collect installed apps.
     * 
     * @return the list
     */
    private List<InstalledApp> collectInstalledApps() {

        List<InstalledApp> ret = new LinkedList<InstalledApp>();

        // Any exception stops the scan and returns the apps gathered so far, possibly none.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return ret;
            }

            List<PackageInfo> appList = pm.getInstalledPackages(0);


            if (appList == null) {
                return ret;
            }

            for (PackageInfo info : appList) {
                InstalledApp app = new InstalledApp();

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug("getInstallApps", "info.packageName:" + info.packageName
                            + ";info.versionCode:" + info.versionCode);
                }

                // Packages rejected by RankAppFilter, checked by uid and package name, are left
                // out of the request.
                if (RankAppFilter.isFiltered(context, info.applicationInfo.uid, info.packageName)) {
                    continue;
                }

                app.setPackageName(info.packageName);
                app.setVersionCode(info.versionCode);
                ret.add(app);

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "info.packageName:" + info.packageName + ";info.versionCode:"
                            + info.versionCode);
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Gets the query param JSON object.
     * 
     * @param context the context
     * @return the JSON object
     */
    private JSONObject buildRequestBody(Context context) {
        JSONObject requestBody = null;

        List<InstalledApp> apps = collectInstalledApps();

        // With no apps to report, the body stays null rather than becoming an empty apps array.
        if (apps != null && !apps.isEmpty()) {
            requestBody = JsonFormat.buildRequestJson(context, apps);
        }
        return requestBody;
    }

    /**
     * Save results to database.
     * 
     * @param rslt the result list
     */
    private void saveResults(List<CloudAppData> rslt) {
        CloudDataDao dao = new CloudDataDao(context);
        dao.saveAll(rslt);
    }

    /**
     * Creates the lookup post.
     * 
     * @param server the cloud server
     * @return the http post
     */
    private HttpPost createLookupPost(CloudServer server) {
        HttpPost httpPost = null;
        // The device model becomes a path segment and is URL-encoded so that reserved characters
        // are escaped. For example, a model "My Phone" becomes "My+Phone", and the URL is the
        // server address followed by "My+Phone/apps". The address is appended with no separator of
        // its own.
        String sn = Build.MODEL;

        try {
            sn = URLEncoder.encode(sn, HTTP.UTF_8);

            StringBuilder sb = new StringBuilder();
            sb.append(server.address);
            sb.append(sn);
            sb.append("/apps");

            String url = sb.toString();
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, url);
            }
            httpPost = new HttpPost(url);

            // The three headers carry the API version, API name and key taken from the current
            // server settings.
            httpPost.addHeader("X-McAfee-REP-API", server.apiVersion);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.apiName);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (UnsupportedEncodingException e) {
            LogFacade.verbose(TAG, "", e);
        }
        return httpPost;
    }

    /**
     * Execute lookup task.
     * 
     * @param server the cloud server
     */
    @Override
    public void execute(CloudServer server) {

        if (LogFacade.isLoggable("BatteryDrain", 0)) {
            LogFacade.debug("BatteryDrain", "CloudLookupTask execute run!");
        }

        String response;
        // The body is built before the network check, so installed packages are scanned even when
        // no request is sent.
        JSONObject reqJson = buildRequestBody(context);

        if (NetworkUtils.isNetworkAvailable(context)) {

            response = postLookup(server, reqJson);

            if (response != null) {

                List<CloudAppData> rslt = JsonFormat.parseAppList(context, response);

                // An empty or failed parse leaves the stored results untouched, because saveAll
                // would otherwise clear the table.
                if (rslt != null && rslt.size() > 0) {
                    saveResults(rslt);
                }
            }
        }
    }
}
