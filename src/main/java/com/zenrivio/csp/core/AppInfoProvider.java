/*
 * Loads one app's credentials and settings from the tb_keystore table and caches a loaded instance
 * per app id. getInstance builds a provider, whose constructor sets defaults and then calls
 * loadFromDb, and caches it only when the static loaded flag that the constructor just set is
 * true. A failed load is not cached, so the next getInstance call for that id queries the database
 * again. The getters return "" in place of null strings, so a provider built when no row matched
 * hands out empty values and the default timeout and retry count.
 */
package com.zenrivio.csp.core;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.HashMap;

public class AppInfoProvider {
    private int timeoutMs;
    private int retryCount;
    private String metadata;
    private String appId;
    private String routingInfo;
    private String channelKey;
    private String token;
    private String secret;

    private final String tableName = "tb_keystore";
    /**
     * Defaults are assigned before loading, so a row whose timeout or retry column is null or
     * empty keeps 1000 ms and 6 retries.
     */
    private AppInfoProvider(Context context,String szAppId) {
        this.timeoutMs = 1000;
        this.retryCount = 6;

        this.loaded = loadFromDb(context,szAppId);
    }
    /**
     * Static, so every construction overwrites it. getInstance reads it right after its own
     * construction, so it holds the result of the most recent load only.
     */
    private static boolean loaded = false;
    /**
     * Keyed by app id. Only instances whose load succeeded are put here, so repeated calls for the
     * same id return the same object.
     */
    private static HashMap<String,AppInfoProvider> instances = new HashMap<>();

    public static AppInfoProvider getInstance(Context context,String szAppId) {
        AppInfoProvider retval = null;

        if (instances.containsKey(szAppId)) {
            retval = instances.get(szAppId);
        } else {
            retval = new AppInfoProvider(context,szAppId);

            if (loaded) {
                instances.put(szAppId, retval);
            } else {
                retval = null;
            }
        }
        return retval;
    }

    /**
     * Returns true when a row has a non-empty token, secret and channel key, and also when no row
     * matches. Returns false when any of those three columns is blank or any exception is thrown.
     * A blank required column returns at once, so the columns after it are left unset.
     */
    private boolean loadFromDb(Context context,String szAppId) {
        boolean retval = false;
        CspDatabase cspDatabase = new CspDatabase();
        Cursor cursor = null;

        try {
            // An unavailable database is not treated as a failure.
            if (!cspDatabase.openDb(context)) {
                retval = true;
                return retval;
            }
            String sqlQuery = "SELECT * from " + this.tableName + " WHERE app_id=?";
            String applIds[] = {szAppId};

            cursor = cspDatabase.rawQuery(sqlQuery, applIds);

            // Only the first matching row is read. Columns are read by position: 1 token, 2
            // secret, 3 channel key, 4 timeout, 5 retry count, 6 metadata and 7 routing info.
            // Column 0 is not read.
            if (cursor.moveToFirst()) {
                this.appId = szAppId;

                this.token = cursor.getString(1);
                if (this.token == null || this.token.isEmpty()) {
                    retval = false;
                    return retval;
                }

                this.secret = cursor.getString(2);
                if (this.secret == null || this.secret.isEmpty()) {
                    retval = false;
                    return retval;
                }

                this.channelKey = cursor.getString(3);
                if (this.channelKey == null || this.channelKey.isEmpty()) {
                    retval = false;
                    return retval;
                }

                // A non-numeric value such as "abc" makes Integer.valueOf throw
                // NumberFormatException, which the catch below turns into a false result.
                String strVal = cursor.getString(4);
                if (strVal != null && !strVal.isEmpty()) {
                    this.timeoutMs = Integer.valueOf(strVal);
                }

                strVal = cursor.getString(5);
                if (strVal != null && !strVal.isEmpty()) {
                    this.retryCount = Integer.valueOf(strVal);
                }

                // Metadata and routing info are optional: null or empty becomes "" and does not
                // fail the load.
                this.metadata = cursor.getString(6);
                if (this.metadata == null || this.metadata.isEmpty()) {
                    this.metadata = "";
                }

                this.routingInfo = cursor.getString(7);
                if (this.routingInfo == null || this.routingInfo.isEmpty()) {
                    this.routingInfo = "";
                }
                retval = true;
            } else {
                retval = true;
            }
        } catch (Exception e){
            LogRouter.error("CspTokenKeyStore","Exception in getDbValue : " + e.getMessage());
            retval = false;
        } finally {
            // Runs on every path, including the early returns inside the try, so the cursor is
            // closed and the connection is released whichever way the method exits.
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cspDatabase.releaseConnection();
        }
        return retval;
    }

    /**
     * Null-safe getters: when no row was found, appId and the string fields were never assigned,
     * so callers get "" rather than null.
     */
    public String getAppId() {
        return this.appId != null ? this.appId: "";
    }

    public String getToken() {
        return this.token != null ? this.token : "";
    }

    public String getSecret() {
        return this.secret != null ? this.secret : "";
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getRoutingInfo() {
        return this.routingInfo != null ? this.routingInfo : "";
    }

    public String getMetadata() {
        return this.metadata != null ? this.metadata : "";
    }
}
