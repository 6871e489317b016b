package com.alvavo.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the cloud services client (CSP): the client id the discovery call hands out.
 */
public final class AppSettings {
    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("csp_app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * "" until the client id is known.
     */
    public String getClientId() {
        return prefs.getString("client_id", "");
    }
}
