/*
 * Configures the tutorial entry for the "sa|wp" features and picks its subtitle, welcome text and
 * help HTML from two component flags read through MSSComponentConfig.EWiFiProtection.a and
 * MSSComponentConfig.ESiteAdvisor.a. initialize stores the application context, which
 * getWelcomeText and getTutorialHtml then use, so those two depend on initialize having run. Each
 * method re-reads both flags on every call rather than caching them.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.MSSComponentConfig;

public class SATutorialFragment extends TutorialFragment {
    /**
     * Null until initialize runs.
     */
    private Context appContext = null;
    @Override
    protected void initialize(Context ctx) {
        super.initialize(ctx);
        appContext = ctx.getApplicationContext();
        features = "sa|wp";
        disabledIconId = ResourceIds.drawable.ws_site_advisor_disabled;
        iconId = ResourceIds.drawable.ws_site_advisor;
        titleText = ctx.getText(ResourceIds.string.ws_menu_site_advisor);
        summaryText = getSiteAdvisorSubtitle(ctx);
    }

    private CharSequence getSiteAdvisorSubtitle(Context ctx){
        CharSequence subTitle = "";
        boolean wifiProtection = MSSComponentConfig.EWiFiProtection.a(ctx.getApplicationContext());
        boolean siteAdvisor = MSSComponentConfig.ESiteAdvisor.a(ctx.getApplicationContext());
        // When both flags are false, the !siteAdvisor branch is taken and the WiFi protection
        // subtitle is shown. The empty default is never returned, because every flag combination
        // matches a branch.
        if(siteAdvisor && wifiProtection) {
            subTitle = ctx.getText(ResourceIds.string.ws_menu_site_advisor_wifi_protection_sub);
        }
        else if(!siteAdvisor) {
            subTitle = ctx.getText(ResourceIds.string.ws_menu_wifi_protection_sub);
        }
        else if(!wifiProtection) {
            subTitle = ctx.getText(ResourceIds.string.ws_menu_site_advisor_sub);
        }
        return subTitle;
    }

    @Override
    protected CharSequence getWelcomeText() {
        CharSequence msg = "";
        boolean wifiProtection = MSSComponentConfig.EWiFiProtection.a(appContext);
        boolean siteAdvisor = MSSComponentConfig.ESiteAdvisor.a(appContext);
        // Both flags true and both false lead to the same site advisor welcome; only WiFi
        // protection alone uses the wp text.
        if((siteAdvisor && wifiProtection) || (!siteAdvisor && !wifiProtection)) {
            msg = appContext.getText(ResourceIds.string.ws_welcome_sa_1);
        }
        else if(!siteAdvisor) {
            msg = appContext.getText(ResourceIds.string.ws_welcome_wp_1);
        }
        else if(!wifiProtection) {
            msg = appContext.getText(ResourceIds.string.ws_welcome_sa_1);
        }

        return msg;
    }

    @Override
    protected String getTutorialHtml() {
        String html = null;
        boolean wifiProtection = MSSComponentConfig.EWiFiProtection.a(appContext);
        boolean siteAdvisor = MSSComponentConfig.ESiteAdvisor.a(appContext);
        HelpGenerator helpGen = new HelpGenerator(appContext);
        // Each branch renders the same help XML group with the same dark styling and hides two of
        // the three section classes. Both on keeps the sa-wp section, site advisor off keeps wp,
        // and WiFi protection off keeps sa. When both flags are false, the !siteAdvisor branch
        // applies.
        if(siteAdvisor && wifiProtection){
            html = helpGen.generateHtml("help_tutorial_websecurity.xml",
                    "tutorial-group-websecurity",
                    "body{color:#bdbdbd; background-color:#272727;} "
                    + "a{word-break:break-all;} "
                    + "a:link{color: #bdbdbd;} "
                    + "a:visited{color: #bdbdbd;} "
                    + ".tutorial-websecurity-sa{display: none;} "
                    + ".tutorial-websecurity-wp{display: none;}");
        }
        else if(!siteAdvisor){
            html = helpGen.generateHtml("help_tutorial_websecurity.xml",
                    "tutorial-group-websecurity",
                    "body{color:#bdbdbd; background-color:#272727;} "
                    + "a{word-break:break-all;} "
                    + "a:link{color: #bdbdbd;} "
                    + "a:visited{color: #bdbdbd;} "
                    + ".tutorial-websecurity-sa-wp{display: none;} "
                    + ".tutorial-websecurity-sa{display: none;}");
        }
        else if(!wifiProtection){
            html = helpGen.generateHtml("help_tutorial_websecurity.xml",
                    "tutorial-group-websecurity",
                    "body{color:#bdbdbd; background-color:#272727;} "
                    + "a{word-break:break-all;} "
                    + "a:link{color: #bdbdbd;} "
                    + "a:visited{color: #bdbdbd;} "
                    + ".tutorial-websecurity-sa-wp{display: none;} "
                    + ".tutorial-websecurity-wp{display: none;}");
        }
        return html;
    }
}
