/*
 * reportBranding fills the event from the branding.referrer storage item, the ConfigManager
 * settings and the subscription type. It sends the event through ReportManagerDelegate only when
 * that sink reports itself available. The other branding callbacks are empty.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.dynamicbranding.BrandingListener;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Dynamic branding observer that reports the lifecycle_branding event when
 * branding finishes with result 0.
 */
public class DummyDynamicBrandingObserver implements BrandingListener {
    /**
     * Application context taken from the constructor's context; the attrs argument is not used.
     */
    private Context appContext;

    public DummyDynamicBrandingObserver(Context context, AttributeSet attrs) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onBrandingStarted() {
    }

    @Override
    public void onBrandingFinished(int result) {
        if (result == 0) {
            reportBranding();
        }
    }

    @Override
    public void onSecondaryResult(int result) {
    }

    @Override
    public void onContentResult(int result) {
    }

    private void reportBranding() {
        ReportSink manager = new ReportManagerDelegate(appContext);
        // If reporting is unavailable, nothing is built or sent.
        if (!manager.isAvailable()) {
            return;
        }

        Report report = ReportBuilder.createReport("event");
        report.putField("event", "lifecycle_branding");
        report.putField("category", "Lifecycle");
        report.putField("action", "Branding Determined");
        report.putField("feature", "General");
        report.putField("interactive", "false");

        // The referrer storage supplies iid here and bid further down; both reads are skipped when
        // the item is missing.
        Storage storage = (Storage)(new StorageManagerDelegate(appContext)).getItem("branding.referrer");
        String iid = null;
        if (storage != null) {
            iid = storage.getString("iid", "");
            // &cd24 records how the install was attributed: Install ID when a non-empty iid
            // exists.
            if (!TextUtils.isEmpty(iid)) {
                report.putField("&cd24", "Install ID");
            }
        }

        // Without an iid, &cd24 follows the FORCE_REGISTRATION flag: true gives Forced
        // Registration and false gives Frictionless. Without a ConfigManager the field is left
        // out.
        if (TextUtils.isEmpty(iid)) {
            ConfigManager configManager = ConfigManager.getInstance(appContext);
            if (configManager != null) {
                if (configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                    report.putField("&cd24", "Forced Registration");
                } else {
                    report.putField("&cd24", "Frictionless");
                }
            }
        }
        // &cd8 takes the AFFID_SKU_PAIR configuration prefix; the affid variable is then reused
        // for &cd9 and &cd25.
        String affid = ConfigManager.getInstance(appContext).getConfigPrefix(ConfigManager.Configuration.AFFID_SKU_PAIR);

        if (!TextUtils.isEmpty(affid)) {
            report.putField("&cd8", affid);
            LogFacade.debug("report lifecycle_branding", "affid: " + affid);
        } else {
            LogFacade.debug("report lifecycle_branding", "Can't get affid.");
        }
        
        // &cd9 gets the value of getAffIdSku when it is non-empty.
        affid = ConfigManager.getInstance(appContext).getAffIdSku();
        
        if (!TextUtils.isEmpty(affid)) {
            report.putField("&cd9", affid);
        }

        JunkFilouDelegate licenseManager = new JunkFilouDelegate(appContext);
        // The subscription type maps to &cd10: 2 gives Free, 1 Trail, 3 or 4 Paid, and 0 Not Set.
        // Any other value leaves &cd10 unset.
        switch (licenseManager.getSubscriptionType2()) {
            case 2:
                report.putField("&cd10", "Free");
                break;

            case 1:
                report.putField("&cd10", "Trail");
                break;

            case 3:
            case 4:
                report.putField("&cd10", "Paid");
                break;

            case 0:
                report.putField("&cd10", "Not Set");
                break;

            default:
                break;
        }

        // &cd25 takes the referrer's bid when it is non-empty.
        if (storage != null) {
            affid = storage
                .getString("bid", "");
            if (!TextUtils.isEmpty(affid)) {
                report.putField("&cd25", affid);
            }
        }

        manager.report(report);
    }
}
