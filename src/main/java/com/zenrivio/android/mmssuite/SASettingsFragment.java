/*
 * Settings screen for web protection, its alert toggle and Wi-Fi protection, each shown as a
 * checkbox. addPreferencesOnce finds each checkbox and then hides it, greys it out or registers
 * this fragment as its listener, depending on the feature's visibility and enablement.
 * onPreferenceChange then writes the stored flags and may launch the accessibility guide, request
 * Wi-Fi permissions or open a confirmation dialog from createDialog. Turning a feature on or off
 * often returns false so the checkbox keeps its old state, and onResume redraws the checkboxes
 * from the stored flags combined with the accessibility service state and the granted permissions.
 * The storages and the accessibility monitor are set in onCreate and are used by all of these
 * handlers.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.android.accessibility.core.AccessibilityMonitor;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorSession;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.utils.StringUtils;

public class SASettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    /**
     * A checkbox field is null when its preference is not in the XML or was removed as invisible;
     * onResume skips null fields, and a null field never matches in onPreferenceChange.
     */
    private CheckBoxPreference webProtectionPref = null;
    private CheckBoxPreference alertPref = null;
    private CheckBoxPreference wifiProtectionPref = null;

    /**
     * Reports whether the accessibility service is off; web protection only counts as on while
     * that service is running.
     */
    private AccessibilityMonitor accessibilityMonitor = null;
    /**
     * Shared storage holding the "protection" and "toast" flags, fetched in onCreate.
     */
    private SAStorage settingsStorage = null;
    /**
     * Shared storage holding the "WiFiprotection" flag, fetched in onCreate.
     */
    private WiFiStorage wifiSettingsStorage = null;

    /**
     * Id 1 confirms turning web protection off and id 2 confirms turning Wi-Fi protection off;
     * both are requested only from onPreferenceChange, and any other id is passed to the base
     * class.
     */
    @Override
    protected Dialog createDialog(int id)
    {
        Dialog df = null;

        if (1 == id) {

            FragmentActivity activity = getActivity();
            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
            df = builder.setStyle(0)
                    .setText(getString(ResourceIds.string.sa_popup_disabled))
                    .setPositiveButton(ResourceIds.string.btn_let_on, 0, new DialogInterface.OnClickListener() {

                        // Keeping protection needs no action, because onPreferenceChange returned
                        // false and the checkbox still shows it as on.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Protection stays on.
                        }
                    })
                    .setNegativeButton(ResourceIds.string.btn_turn_off, 1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only this button clears the stored flag, and the checkbox is
                            // unticked by hand because the original change was refused.
                            settingsStorage.edit().putBoolean("protection", false).commit();

                            webProtectionPref.setChecked(false);
                            // The dialog can still be open after the fragment detaches, so the
                            // analytics event is skipped when there is no activity.
                            if (getActivity() != null) {
                                ReportSink reportManager =
                                        new ReportManagerDelegate(getActivity().getApplicationContext());
                                // The event is built and sent only when the report sink says it is
                                // available.
                                if (reportManager.isAvailable3()) {
                                    Report report = ReportBuilder.createReport("event");
                                    report.putField("event", "settings_web_security_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Web Security Disabled");
                                    report.putField("feature", "General");
                                    report.putField("screen", "Settings - Web Security");
                                    // Boolean fields are sent as the strings "true" and "false".
                                    report.putField("interactive", String.valueOf(true));
                                    report.putField("desired", String.valueOf(false));

                                    reportManager.report2(report);
                                }
                            }
                        }
                    })
                    .create();
        } else if (2 == id) {

            FragmentActivity activity = getActivity();
            AppAlertDialog.Builder builder = new AppAlertDialog.Builder(activity);
            df = builder.setStyle(0)
                    .setText(getString(ResourceIds.string.wifi_popup_disabled))
                    .setPositiveButton(ResourceIds.string.btn_let_on, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Protection stays on.
                        }
                    })
                    .setNegativeButton(ResourceIds.string.btn_turn_off, 1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Mirrors the web case for the Wi-Fi flag; the event keeps the Web
                            // Security screen name but uses its own event name and action.
                            wifiSettingsStorage.edit().putBoolean("WiFiprotection", false).commit();

                            wifiProtectionPref.setChecked(false);
                            if (getActivity() != null) {
                                ReportSink reportManager =
                                        new ReportManagerDelegate(getActivity().getApplicationContext());
                                if (reportManager.isAvailable3()) {
                                    Report report = ReportBuilder.createReport("event");
                                    report.putField("event", "settings_web_security_wifi_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Wi-Fi Security Disabled");
                                    report.putField("feature", "General");
                                    report.putField("screen", "Settings - Web Security");
                                    report.putField("interactive", String.valueOf(true));
                                    report.putField("desired", String.valueOf(false));

                                    reportManager.report2(report);
                                }
                            }
                        }
                    })
                    .create();
        } else {
            df = super.createDialog(id);
        }

        return df;
    }

    /**
     * Asks the hosting activity, which must be a BaseActivity for the cast to work, for the Wi-Fi
     * permissions. The request and its outcome are tracked, and Wi-Fi protection is stored as on
     * only when every requested permission was granted.
     */
    protected void requestWifiPermission() {
        final Activity activity = getActivity();
        if (null == activity)
            return;
        // The ungranted subset is used only for tracking; the runtime request itself asks for the
        // full list.
        String[] listOfRequiredPermissions =
                PermissionUtils.getUngrantedPermissions(activity, SAComponent.getWifiPermissions());

        PermissionUtils.trackPermissionRequest(activity, "Wi-Fi Security", listOfRequiredPermissions, null);

        ((BaseActivity)activity).requestRuntimePermissions(SAComponent.getWifiPermissions(), new BaseActivity.PermissionResultListener() {

            @Override
            public void onPermissionResult(String[] permissions, boolean[] granted, String[] permissionNames, boolean[] permissionGranted) {
                // The second tracking call records the outcome per permission, pairing names with
                // granted flags.
                PermissionUtils.trackPermissionRequest(activity.getApplicationContext(), "Wi-Fi Security", permissionNames, permissionGranted);

                // On a full grant the flag is written true; the checkbox itself is not changed
                // here.
                if (PermissionUtils.allGranted(granted)) {
                    wifiSettingsStorage
                            .edit()
                            .putBoolean("WiFiprotection", true)
                            .commit();
                } else {
                    LogFacade.debug("EntryFragment", "show no permission toast.");
                    // On any denial the stored flag is left as it was and a long toast (duration
                    // 1) is shown.
                    Toast.makeText(getActivity(), ResourceIds.string.ws_no_permissions_tips,
                            1).show();
                }
            }
        });
    }

    @Override
    protected void onInitialize(Context context) {
        // Sets the identifier, preference XML and title fields declared in the base class.
        fragmentName = "sa|wp";
        prefXmlResId = ResourceIds.xml.sa_mms_pref_settings;
        this.title = context.getText(ResourceIds.string.mms_sa_main_title);
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);

        // Assumes the fragment is attached, since getActivity() is not checked here.
        Context appContext = getActivity().getApplicationContext();
        JunkFilouApi junkFilou = new JunkFilouDelegate(appContext);
        // web protection preference
        PreferenceCategory preCategory =
                (PreferenceCategory) findPreference("sa_pref_protection_settings_key");
        webProtectionPref = (CheckBoxPreference) findPreference("sa_pref_protection_on_key");

        // Feature state is looked up by the feature's string resource: an invisible feature loses
        // its checkbox, a visible but disabled one is greyed out, and otherwise this fragment
        // listens for changes.
        boolean enabledWP =
                junkFilou.isFeatureEnabled2(appContext.getString(ResourceIds.string.feature_sa));
        boolean visibleWP = junkFilou.isFeatureVisible2(appContext.getString(ResourceIds.string.feature_sa));
        if (null != webProtectionPref) {
            if (!visibleWP) {
                // The checkbox is removed and the field cleared only when the category exists;
                // without a category the checkbox stays and gets no listener.
                if (preCategory != null) {
                    preCategory.removePreference(webProtectionPref);
                    webProtectionPref = null;
                }
            } else if (!enabledWP) {
                if (preCategory != null) {
                    // The checkbox is disabled only when the category was found.
                    webProtectionPref.setEnabled(false);
                }
            } else {
                webProtectionPref.setOnPreferenceChangeListener(this);
            }
        }

        // show alert dialog preference
        alertPref = (CheckBoxPreference) findPreference("sa_pref_protection_alert_on_key");
        // The alert checkbox follows web protection's enabled state, not its visibility, and is
        // not removed here.
        if (null != alertPref) {
            if (!enabledWP) {
                alertPref.setEnabled(false);
            } else {
                alertPref.setOnPreferenceChangeListener(this);
            }
        }
        wifiProtectionPref = (CheckBoxPreference) findPreference("wifi_pref_protection_on_key");
        boolean enabledWifi = junkFilou.isFeatureEnabled2(
                appContext.getString(ResourceIds.string.feature_wifi_protection));
        boolean visibleWifi = junkFilou.isFeatureVisible2(
                appContext.getString(ResourceIds.string.feature_wifi_protection));
        // Follows the same rules as web protection, except that the field is cleared even when the
        // category is missing.
        if (null != wifiProtectionPref ) {
            if (!visibleWifi) {
                if (preCategory != null) {
                    preCategory.removePreference(wifiProtectionPref);
                }
                wifiProtectionPref = null;
            } else if (!enabledWifi) {
                if (preCategory != null) {
                    wifiProtectionPref.setEnabled(false);
                }
            } else {
                wifiProtectionPref.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storages and the monitor are fetched here, before preference callbacks or onResume use
        // them; getActivity() is assumed non-null.
        this.settingsStorage = SAStorageAgent.getSettingsStorage(getActivity());
        this.wifiSettingsStorage = WiFiStorageAgent.getSettingsStorage(getActivity());
        accessibilityMonitor = SAComponent.getAccessibilityMonitor(getActivity());
    }

    /**
     * Returning true lets the checkbox take the new value, and returning false keeps its old one.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object arg1) {
        boolean ret = true;

        if (preference == webProtectionPref) {

            // Null or non-Boolean values fall through with ret still true.
            if (arg1 != null && (arg1 instanceof Boolean)) {

                if (((Boolean)arg1)) {

                    // The flag is saved at once. If the accessibility service is off, the change
                    // is refused and isWebProtectionOn keeps reporting off until the service runs.
                    settingsStorage.edit().putBoolean("protection", true).commit();

                    if (accessibilityMonitor.isServiceDisabled()) {
                        FragmentActivity activity = getActivity();
                        // Without an activity the guide is not shown, but the change is still
                        // refused.
                        if (null != activity)
                            startAccessibilityGuide(activity);

                        // Don't change UI state until we know they accept.
                        ret = false;
                    }

                } else {
                    // Turning off is deferred to dialog 1, whose Turn off button writes the flag
                    // and unticks the checkbox.
                    showDialog(1);

                    // Don't change UI state until the dialog result is known.
                    ret = false;
                }
            }

        } else if (preference == alertPref) {

            // The alert toggle writes "toast" and updates the running session at once; ret stays
            // true, so the checkbox follows.
            if (arg1 != null && (arg1 instanceof Boolean)) {
                settingsStorage.edit().putBoolean("toast",
                        ((Boolean)arg1).booleanValue()).commit();
                SiteAdvisorSession.getInstance().setToastEnabled(((Boolean)arg1).booleanValue());
            }
        } else if (preference == wifiProtectionPref) {

            if (arg1 != null && (arg1 instanceof Boolean)) {
                // Wi-Fi changes are refused by default; only an enable with no missing
                // permissions, or with no activity to check, is accepted.
                ret = false;
                if (((Boolean)arg1)) {
                    // The flag is stored as on before permissions are checked, but
                    // isWifiProtectionOn still reports off while any permission is missing.
                    wifiSettingsStorage.edit()
                            .putBoolean("WiFiprotection", true).commit();
                    boolean hasPermission = true;
                    FragmentActivity activity = getActivity();
                    if (null != activity) {
                        if (com.zenrivio.android.mmssuite.SAComponent.needsWifiPermissions(activity)) {
                            requestWifiPermission();
                            hasPermission = false;
                        }
                    }
                    ret = hasPermission;
                } else {
                    // Turning off goes through dialog 2, which writes false only on confirmation.
                    showDialog(2);
                }
            }
        }

        return ret;
    }

    /**
     * Redraws each remaining checkbox from the effective state. For example, stored "protection"
     * true with the accessibility service disabled shows unticked; "toast" defaults to off.
     */
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        // A detached fragment skips the refresh.
        if (null == activity)
            return;

        // update protection setting.
        if (null != webProtectionPref)
            webProtectionPref.setChecked(isWebProtectionOn());

        // update show alert setting.
        if (null != alertPref)
            alertPref.setChecked(settingsStorage.getBoolean("toast", false));

        // update Wi-Fi Protection setting
        if (null != wifiProtectionPref)
            wifiProtectionPref.setChecked(isWifiProtectionOn(activity));
    }

    /**
     * Opens the accessibility guide screen as a new task, passing the icon, the texts, the current
     * activity's intent as "base-activity", and the feature that started it.
     */
    private void startAccessibilityGuide(Activity activity) {
        Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.accessibility_guide");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", ResourceIds.drawable.accessibility_icon_general);
        intent.putExtra("title", getString(ResourceIds.string.sa_as_guide_title));
        intent.putExtra("desc", getString(ResourceIds.string.sa_as_guide_description));
        intent.putExtra("base-activity", getActivity().getIntent());

        String appName = activity.getString(ResourceIds.string.app_short_name);
        intent.putExtra("product-name", appName);
        intent.putExtra("initiate-feature", "Web Protection");
        // The steps template is filled with the app's short name as its only argument.
        intent.putExtra("steps", StringUtils.formatTemplate(
                getString(ResourceIds.string.steps_enable_accessibility),
                new String[] { appName }));
        startActivity(intent);
    }
    /**
     * Wi-Fi protection counts as on only when no Wi-Fi permission is missing and the stored flag,
     * false by default, is true.
     */
    private boolean isWifiProtectionOn(Context context) {
        return !SAComponent.needsWifiPermissions(context) &&
                wifiSettingsStorage.getBoolean("WiFiprotection", false);
    }

    /**
     * Web protection counts as on only when the accessibility service is running and the stored
     * "protection" flag, false by default, is true.
     */
    private boolean isWebProtectionOn() {
        return !accessibilityMonitor.isServiceDisabled() &&
                settingsStorage.getBoolean("protection", false);
    }

}
