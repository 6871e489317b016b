/*
 * Shows the EULA screen. onCreate sets up a custom action bar or title, fills a linked text with
 * EULA and privacy URLs built from the server login URL and the device locale, and reports the
 * screen view. Tapping next records acceptance, returns RESULT_OK, completes a running OOBE
 * registration and finishes; the acceptance report and referrer handling run on a background
 * thread. Back instead closes every activity, aborts OOBE registration with the EULA-not-accepted
 * code and kills the process.
 */
package com.zenrivio.activation;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.PluginExempt;
import com.zenrivio.activitystack.ActivityStackManager;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class WelcomeActivity extends BaseActivity implements ActionBarExempt, PluginExempt
{
    private Button nextButton;

    /**
     * Acceptance is stored before the result is set. The background task gets the application
     * context, which outlives this activity after finish().
     */
    private View.OnClickListener acceptEulaListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            RegistrationStorage.getInstance(WelcomeActivity.this).setEulaAccepted(true);
            setResult(RESULT_OK);
            if (OOBEService.isActive())
                OOBEService.finishRegistration(BackgroundRegistrationError.ResultCode.SUCCESS);
            final Context appContext = v.getContext().getApplicationContext();
            BackgroundExecutor.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    reportEulaAccepted(appContext);
                    GPReferrerHandler.processReferrer(appContext);
                }
            });

            finish();
        }
    };

    private CompoundButton.OnCheckedChangeListener eulaCheckListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean checked)
        {
            ((Button) findViewById(ResourceIds.id.btn_next)).setEnabled(checked);
        }
    };

    @Override
    public void onBackPressed()
    {
        ActivityStackManager actStackMgr = new ActivityStackManager(getApplicationContext());
        actStackMgr.finishActivities(ActivityStackTarget.ALL);
        // The abort call is made only while OOBEService is active. The process is killed last,
        // after that call.
        if (OOBEService.isActive())
            OOBEService.abortRegistration(BackgroundRegistrationError.ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED);
        Process.killProcess(Process.myPid());
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature has to be requested before setContentView. API 11 and later get a
        // real action bar; older versions get a custom title.
        if (Build.VERSION.SDK_INT >= 11)
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
        else
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 11) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setCustomView(ResourceIds.layout.welcome_actionbar);
                ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
            setContentView(ResourceIds.layout.welcome_screen);
        } else {
            setContentView(ResourceIds.layout.welcome_screen);
            // On the custom-title path, setFeatureInt has to come after setContentView, which is
            // why the two branches order their steps differently.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, ResourceIds.layout.welcome_actionbar);
        }

        ConfigManager cm = ConfigManager.getInstance(this);
        String serverUrl = cm.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);

        String tag = getLocaleTag();
        // For example, a default locale of en_US gives ?culture=en-US, so the EULA link becomes
        // the server URL followed by /eula.aspx?culture=en-US.
        String param = "?culture=" + tag;

        String eulaUrl = serverUrl + "/eula.aspx" + param;
        String appAndPrivacyUrl = serverUrl + "/privacy-policy.aspx" + param;

        // The string resource's first format slot gets the EULA URL and the second gets the
        // privacy URL. LinkMovementMethod makes the resulting HTML links clickable.
        String html = String.format(getString(ResourceIds.string.eula_text), eulaUrl, appAndPrivacyUrl);
        TextView text = (TextView) findViewById(ResourceIds.id.eula_text);
        text.setText(Html.fromHtml(html));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        nextButton = (Button) findViewById(ResourceIds.id.btn_next);
        nextButton.setOnClickListener(acceptEulaListener);

        PackageManager pm = getPackageManager();
        // Devices without telephony hide the data-charge warning.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            findViewById(ResourceIds.id.data_charge_warn).setVisibility(View.GONE);

        reportScreenWelcome(getApplicationContext());
    }



    private void reportScreenWelcome(Context context) {

        ReportBuilder.reportScreen(context, "Application - Welcome Screen", "General",
            null, Boolean.TRUE, null);
        LogFacade.debug("REPORT", "reportScreenWelcome");
    }

    /**
     * Sends nothing when the report sink is disabled.
     */
    private static void reportEulaAccepted(Context context)
    {
        ReportSink sink = new ReportManagerDelegate(context);
        if (sink.isEnabled())
        {
            Report report = ReportBuilder.createReport("event");
            report.putField("event", "lifecycle_eulaAccepted");
            report.putField("category", "Lifecycle");
            report.putField("action", "Eula Accepted");
            report.putField("interactive", String.valueOf(true));
            report.putField("feature", "General");
            sink.send(report);
        }
    }

    /**
     * Returns the language alone when the locale has no country, e.g. fr. Otherwise it returns
     * language-country, e.g. fr-CA.
     */
    private String getLocaleTag(){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if ((country != null) && (country.length() > 0))
            language += "-" + country;
        return language;
    }
}
