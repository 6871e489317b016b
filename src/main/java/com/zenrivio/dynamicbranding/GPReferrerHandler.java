/*
 * Handles Play install referrer intents on an IntentService worker thread. It parses the referrer
 * query string, saves the campaign fields and any JSON in utm_content into the "branding.referrer"
 * store, and then tries to report the campaign. reportPendingReferrer reports only while the
 * report sink is available and the "referer_reported" flag in default shared preferences is unset.
 * It sets that flag only after reporting a non-empty campaign, so a call that cannot report yet
 * leaves the work for a later call.
 */
package com.zenrivio.dynamicbranding;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPReferrerHandler extends IntentService {

    public GPReferrerHandler() {
        super("GPReferrerHandler");
        // If the process dies before onHandleIntent returns, the system delivers the intent again,
        // so the referrer is not lost.
        setIntentRedelivery(true);
    }

    /**
     * The whole string is decoded first, then split on & and =, and each value is decoded a second
     * time. For example, "utm_source%3Dgoogle%26utm_medium%3Dcpc" yields {utm_source=google,
     * utm_medium=cpc}. Pieces without exactly two parts are dropped: "a=b=c" gives three parts,
     * and "a=" gives only ["a"]. With duplicate keys the later value wins, and null or empty input
     * returns an immutable empty map.
     */
    private static final Map<String, String> parseQuery(String query)
            throws UnsupportedEncodingException {
        Map<String, String> map;
        if (TextUtils.isEmpty(query)) {
            map = Collections.emptyMap();
        } else {
            map = new HashMap<String, String>();
            query = URLDecoder.decode(query, "UTF-8");
            String[] paramsStrs = query.split("&");
            for (String param : paramsStrs) {
                String[] pair = param.split("=");
                if (pair.length == 2) {
                    String key = pair[0];
                    String value = URLDecoder.decode(pair[1], "UTF-8");
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * The class lock makes concurrent callers run one at a time, so two of them cannot both see
     * the flag unset and report the same campaign twice.
     */
    synchronized public static void reportPendingReferrer(final Context ctx) {
        ReportSink rm = new ReportManagerDelegate(ctx);
        if (LogFacade.isLoggable("GPReferrerHandler", 3)) {
            LogFacade.debug("GPReferrerHandler", "rm.isAvailable() = " + rm.isAvailable() +
                    "GP_REFERRER_REPROTED = " + PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("referer_reported", false));

        }
        if (rm.isAvailable() && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("referer_reported", false)) {
            // Keys not present read back as empty strings.
            Storage settings = (Storage) new StorageManagerDelegate(ctx).getItem("branding.referrer");
            String campaign = settings.getString("campaign_name", "");
            String source = settings.getString("utm_source", "");
            String medium = settings.getString("utm_medium", "");
            String bid = settings.getString("bid", "");
            String s_os = settings.getString("s_os", "");
            if (LogFacade.isLoggable("GPReferrerHandler", 3)) {
                LogFacade.debug("GPReferrerHandler", "campaign = " + campaign);
                LogFacade.debug("GPReferrerHandler", "source = " + source);
                LogFacade.debug("GPReferrerHandler", "medium = " + medium);
                LogFacade.debug("GPReferrerHandler", "bid = " + bid);
                LogFacade.debug("GPReferrerHandler", "shareOS = " + s_os);
            }

            // With no campaign nothing is reported and the flag stays unset, so a later call can
            // still report.
            if (!TextUtils.isEmpty(campaign)) {
                ReportBuilder.reportCampaign(ctx, campaign, source, medium);
                reportShareInstall(ctx, bid, s_os, campaign);
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("referer_reported", true).commit();
                LogFacade.debug("GPReferrerHandler", "set GP_REFERRER_REPROTED to true");
            }
        }
    }

    private static void reportShareInstall(Context context, String shareBid, String shareOS, String trigger) {
        // The check is case-sensitive: "Spring-Share-A" triggers the share event and
        // "spring-share" does not.
        if (trigger.contains("-Share-")) {
            Report report = ReportBuilder.createReport("event");
            report.putField("event", "promotion_share_installed");
            report.putField("feature", "Promotion");
            report.putField("trigger", trigger);
            report.putField("category", "Share");
            report.putField("action", "Installed");
            report.putField("&cd25", shareBid);
            report.putField("&cd28", shareOS);
            ReportSink rm = new ReportManagerDelegate(context);
            rm.report(report);
            if (LogFacade.isLoggable("REPORT", 3)) {
                LogFacade.debug("REPORT", "reportEventShareInstallation shareBid = " + shareBid + " shareOS = " + shareOS + " trigger = " + trigger);
            }
        }
    }

    /**
     * A non-empty utm_content must parse as a JSON object. Otherwise a JSONException is thrown
     * here, before anything is written or reported.
     */
    protected void saveReferrerParams(String refferer, Map<String, String> params) throws JSONException {
        JSONObject obj = null;
        String json = params.get("utm_content");
        if (!TextUtils.isEmpty(json)) {
            obj = new JSONObject(json);
        }
        Storage.Editor editor = ((Storage) new StorageManagerDelegate(this).getItem("branding.referrer")).edit();
        // Clearing happens only when JSON is present, so keys written from an earlier JSON payload
        // do not linger.
        if (obj != null) {
            editor.clear();
        }

        editor.putString("campaign_url", refferer);

        String valueStr = params.get("utm_campaign");
        // A missing utm parameter is stored as an empty string, never left unset.
        editor.putString("campaign_name", valueStr != null ? valueStr : "");

        valueStr = params.get("utm_source");
        editor.putString("utm_source", valueStr != null ? valueStr : "");

        valueStr = params.get("utm_medium");
        editor.putString("utm_medium", valueStr != null ? valueStr : "");

        valueStr = params.get("utm_term");
        editor.putString("utm_term", valueStr != null ? valueStr : "");
        editor.commit();
        // The JSON keys are written through a separate batch writer into the same store, after the
        // fields above have been committed.
        if (obj != null) {
            SettingBatchWriter writer = new SettingBatchWriter(this);
            writer.writeJson(obj, "branding.referrer", null);
            writer.commitAll();
        }
        // The application context is passed because the report helpers may use it beyond this
        // short-lived service.
        reportPendingReferrer(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread, so waiting for initialization does not block the main
        // thread.
        ServiceManager.getInstance(this).waitInitialization();
        try {
            String referrer = intent.getStringExtra("referrer");
            if (LogFacade.isLoggable("GPReferrerHandler", 3)) {
                LogFacade.debug("GPReferrerHandler", "GP referrer = " + referrer);
            }
            Map<String, String> params = parseQuery(referrer);
            // If there is no referrer or no well-formed pair, nothing is saved and no report is
            // attempted.
            if (!params.isEmpty()) {
                saveReferrerParams(referrer, params);
                if (LogFacade.isLoggable("GPReferrerHandler", 3)) {
                    LogFacade.debug("GPReferrerHandler", "GP parameters = " + params);
                }
            }
        } catch (Exception ex) {
            // Any failure, including decoding or JSON errors, is logged and swallowed, so the
            // intent is treated as handled.
            LogFacade.info("GPReferrerHandler", "onHandleIntent()", ex);
        }
    }

}
