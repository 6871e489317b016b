/*
 * Combines an optional app description with certificate and hash reputation rules, gated by
 * CloudScanSwitch, to decide whether a scan applies.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;

public class ScanCriteria {

    public AppInfo appInfo;
    public TrustReputation certRule;
    public PrivacyReputation hashRule;

    public ScanCriteria() {
    }

    public ScanCriteria(ScanBuilder.Builder builder) {
        this.appInfo = builder.appInfo;
        this.certRule = builder.certRule;
        this.hashRule = builder.hashRule;
    }

    /**
     * True when appInfo is null or matches, or app scan is on and certRule is null or matches, or
     * reputation is on and hashRule is null or matches. A null appInfo always yields true.
     */
    boolean matches(final Context context, final SettingsStore settingsStore) {
        boolean model1 = appInfo == null || appInfo.matches(context);
        boolean model2 = false;
        boolean model3 = false;
        CloudScanSwitch config = CloudScanSwitch.getInstance(context);
        if (config.isAppScanEnabled()) {
            model2 = certRule == null || certRule.matches(settingsStore);
        } else {
            model2 = false;
        }
        if (config.isReputationEnabled()) {
            model3 = hashRule == null || hashRule.matches(settingsStore);
        } else {
            model3 = false;
        }
        return model1 || (model2 || model3);
    }

    @Override
    public String toString() {
        // Joins the non-null parts without separators; all null gives "".
        String message = "";
        if (appInfo != null) {
            message+=appInfo.toString();
        }
        if (certRule != null) {
            message+=certRule.toString();
        }
        if (hashRule != null) {
            message += hashRule.toString();
        }
        return message;
    }

}
