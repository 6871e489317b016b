/*
 * Keeps a single environment string in tb_environment of CspDatabase and reads it back. Each call
 * opens and releases its own database connection. setEnvironment writes only once: after a value
 * exists, it succeeds only when the same value, ignoring case, is asked for again. An empty value
 * is treated as ".", and getEnvironmentPrefix returns the text before the first dot.
 */
package com.zenrivio.csp.common.env;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

public class EnvStore {
    private Context context = null;

    public EnvStore(Context context) {
        this.context = context;
    }


    /**
     * Reads only the first row and returns "" when the database cannot be opened, the table is
     * empty, or an exception occurs.
     */
    private String readEnvironment() {
        //default value;
        String env = "";

        String query = "SELECT env from tb_environment";
        Cursor c = null;

        CspDatabase db = new CspDatabase();

        try {
            if (!db.openDb(this.context)) { //Opening Database Connection failed
                return env;
            }

            //Read From Database and return env
            c = db.rawQuery(query, (String[]) null);

            if (c.moveToFirst()) {
                env = c.getString(0);
            }
        } catch (Exception e) {
            LogRouter.error("CspEnvStore", "Exception in getDbValue : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            db.releaseConnection();
        }

        return env;
    }

    public String getEnvironment() {
        String env = readEnvironment();
        if (env.isEmpty()) {
            env = ".";
        }
        return env;
    }

    /**
     *  @param env environment to store
     *  @return true on success, false on failure
     *  @description sets the environment to cspDb
     */
    public boolean setEnvironment(String env) {

        // Null or empty input is stored as ".", so the stored value is never empty and later calls
        // see the environment as already set.
        if (env == null || env.isEmpty()) {
            env = ".";
        }

        LogRouter.verbose("CspEnvStore", "Setting Environment to: " + env);

        // For example, with "qa" stored, a request for "QA" returns true without writing, and a
        // request for "prod" returns false.
        String prevEnv = readEnvironment();
        if (!prevEnv.isEmpty()) {
            if (prevEnv.compareToIgnoreCase(env) == 0) {
                LogRouter.verbose("CspEnvStore", "Environment was previously set to : " + env);
                return true;
            }

            LogRouter.verbose("CspEnvStore", "Upgrade not possible for " + env + ", already environment was set to : " + prevEnv);
            return false;
        }

        CspDatabase db = new CspDatabase();

        try {
            if (!db.openDb(this.context)) {
                return false;
            }

            final ContentValues values = new ContentValues();
            values.put("env", env);
            long rowId = db.insertRow("tb_environment", values);

            // Only a positive row id counts as success; any other result falls through to the
            // failure log.
            if (rowId > 0) {
                LogRouter.verbose("CspEnvStore", "Setting Environment was succesfully, Set Env : " + env);
                return true;
            }
        } catch (Exception e) {
            LogRouter.error("CspEnvStore", "Exception in setEnvironment : " + e.getMessage());
        } finally {
            db.releaseConnection();
        }

        LogRouter.verbose("CspEnvStore", "Failed to set env : " + env);
        return false;
    }

    public String getEnvironmentPrefix() {
        String prefix = "";
        String env = readEnvironment();
        // The regex-escaped dot splits on a literal dot; for example, "qa.region" gives "qa",
        // while "." or an unset value gives "".
        if (env != null && !env.isEmpty() && env.compareTo(".") != 0) {
            String[] strings = env.split("\\.");
            if (strings.length > 0) {
                prefix = strings[0];
            }
        }
        return prefix;
    }

}//EOC
