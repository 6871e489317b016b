/*
 * Builds the help text shown with the Web Security and Wi-Fi Security settings from sections of
 * one help XML file, chosen by which features are enabled. Two sections are always included. With
 * both features enabled, the web-security-sa and Wi-Fi sections follow. With web protection
 * disabled, only the Wi-Fi section follows, even when Wi-Fi is disabled too, and with only Wi-Fi
 * disabled, only the web-security-sa section follows.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.resources.ResourceIds;

/**
 * Help preference category for Web Security and Wi-Fi Security.
 */
public class SaHelpPreferenceCategory extends HelpPreferenceCategory {
    /**
     * Application context taken from whichever constructor ran, used for feature lookups, strings
     * and help generation.
     */
    private Context appContext = null;

    public SaHelpPreferenceCategory(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    public SaHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public SaHelpPreferenceCategory(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence getHelpContent() {
        JunkFilouApi junkFilou = new JunkFilouDelegate(appContext);
        boolean enabledWifiSecurity = junkFilou.isFeatureEnabled2(
                appContext.getString(ResourceIds.string.feature_wifi_protection));
        boolean enabledWpSecurity = junkFilou.isFeatureEnabled2(
                appContext.getString(ResourceIds.string.feature_sa));
        HelpGenerator hp =
            new HelpGenerator(appContext);
        StringBuilder contextHelp = new StringBuilder();
        contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                "contextual-feature-sa-desc"));
        contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                "contextual-feature-web-security"));
        // Branch order decides the case where both features are disabled: it reaches the second
        // branch and gets the Wi-Fi section.
        if (enabledWifiSecurity && enabledWpSecurity) {
            contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                    "contextual-feature-web-security-sa"));
            contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                    "contextual-feature-wifi-security"));
        } else if (!enabledWpSecurity) {
            contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                    "contextual-feature-wifi-security"));
        } else if (!enabledWifiSecurity) {
            contextHelp.append(hp.generateContextualHelp("help_contextual_sa_wp.xml",
                    "contextual-feature-web-security-sa"));
        }
        // The joined HTML fragments are parsed once into styled text.
        return Html.fromHtml(contextHelp.toString());
    }
}
