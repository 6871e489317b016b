/*
 * Runs the assistant settings screen, whose one switch turns the floating window on or off and is
 * stored as a boolean under assistant_pref_enable_float_window_key in the default shared
 * preferences. Turning it on sticks only while the app monitor policy is not unavailable;
 * otherwise the change is refused and an accessibility guide screen opens instead. A policy
 * listener, registered when the preferences are added, rewrites the stored value on each policy
 * change and forces false while the monitor is unavailable. With no stored value the switch is
 * seeded from an init flag and the monitor state, and onResume re-reads it from preferences.
 */
package com.zenrivio.assistant.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringUtils;

public class AssistantSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Last value the user chose while the monitor was available, starting true; the policy
     * listener writes it back to storage whenever a policy other than unavailable arrives.
     */
    private boolean floatWindowEnabled = true;
    private Preference enablePreference;

    @Override
    protected void onInitialize(Context context) {
        this.fragmentName = "assistant";
        this.prefXmlResId = ResourceIds.xml.preference_assistant;
        this.title = context.getText(ResourceIds.string.assistant_pref_title);
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TopAppMonitor.getInstance(activity).registerPolicyListener(monitorPolicyListener);
            // The preference is kept so onPreferenceChange can tell its events apart and
            // updateEnableState can set its checked state, which assumes it is an OnOffPreference.
            enablePreference = reportScreen("assistant_pref_enable_float_window_key");
            enablePreference.setOnPreferenceChangeListener(this);
            // The switch is seeded from computeEnableState with init true only when no value has
            // ever been saved; once a value exists it is left alone.
            if (!PreferenceManager.getDefaultSharedPreferences(activity)
                    .contains("assistant_pref_enable_float_window_key")) {
                updateEnableState(activity, true);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Events from other preferences, or with values that are not Boolean, fall through to
        // return true and are accepted unchanged.
        if (preference == enablePreference && newValue != null && newValue instanceof Boolean) {
            boolean enableFloatingWindow = (Boolean) newValue;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // With the monitor available the choice, on or off, is kept both in memory and in
                // preferences; turning it off while unavailable also returns true but saves
                // nothing here.
                if (isMonitorAvailable()) {
                    floatWindowEnabled = enableFloatingWindow;
                    saveFloatWindowEnabled(enableFloatingWindow);
                } else if (enableFloatingWindow) {
                    startAccessibilityGuide(activity);
                    // Returning false leaves the switch off, so accessibility has to be enabled
                    // through the guide first.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MonitorPolicy monitorPolicy =
                AppMonitorPolicy.getInstance(getActivity()).getPolicy();
        // The switch is refreshed from the stored value on a background thread only for these two
        // policies, so a value written by the policy listener while the screen was hidden is
        // picked up on return.
        if (monitorPolicy == MonitorPolicy.POLICY_UNAVAILABLE ||
                monitorPolicy == MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    updateEnableState(getActivity(), false);
                }
            });
        }
    }

    private void startAccessibilityGuide(Activity activity) {
        // The guide receives the launching activity's intent as base-activity and a steps text
        // made by filling the app short name into a template.
        Intent intent = IntentFactory.createIntent(activity,
                "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", ResourceIds.drawable.accessibility_icon_widget);
        intent.putExtra("title", getString(ResourceIds.string.widget_as_guide_title));
        intent.putExtra("desc", getString(ResourceIds.string.widget_as_guide_description));
        intent.putExtra("base-activity", activity.getIntent());
        String app_short_name = activity.getString(ResourceIds.string.app_short_name);
        intent.putExtra("product-name", app_short_name);
        intent.putExtra("initiate-feature", "Widget");
        intent.putExtra("steps", StringUtils.formatTemplate(
                getString(ResourceIds.string.steps_enable_accessibility),
                new String[]{app_short_name}));
        startActivity(intent);
    }

    private void updateEnableState(Activity activity, boolean init) {
        boolean enableFloatWindow = computeEnableState(activity, init);
        if (enablePreference != null) {
            enablePreference.setDefaultValue(enableFloatWindow);
            ((OnOffPreference) enablePreference).setChecked(enableFloatWindow);
        }
    }

    private void saveFloatWindowEnabled(boolean enableFloatingWindow) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // commit writes synchronously, so the value is stored before the method returns to
            // onPreferenceChange or the policy listener.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("assistant_pref_enable_float_window_key",
                            enableFloatingWindow).commit();
        }
    }

    private TopAppMonitor.PolicyListener monitorPolicyListener =
            new TopAppMonitor.PolicyListener() {
                @Override
                public void onPolicyChanged(MonitorPolicy policy) {
                    // An unavailable policy stores false without touching floatWindowEnabled, so
                    // the user's last choice comes back when any other policy arrives.
                    if (MonitorPolicy.POLICY_UNAVAILABLE.equals(policy)) {
                        saveFloatWindowEnabled(false);
                    } else {
                        saveFloatWindowEnabled(floatWindowEnabled);
                    }
                }

            };

    private boolean isMonitorAvailable() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        MonitorPolicy monitorPolicy =
                AppMonitorPolicy.getInstance(activity).getPolicy();
        // Every policy other than POLICY_UNAVAILABLE, including the accessibility-service one,
        // counts as available.
        return monitorPolicy != MonitorPolicy.POLICY_UNAVAILABLE;
    }

    private boolean computeEnableState(Activity activity, boolean init) {
        // Example: on init, a stored init_enable_state of false or an unavailable monitor gives
        // false, otherwise true; off init the result is the saved preference, or true when none is
        // saved.
        boolean enableFloatWindow = true;
        if (init) {
            if (!AssistantStorage.getBoolean(activity, "init_enable_state", true) ||
                    !isMonitorAvailable()) {
                enableFloatWindow = false;
            }
        } else {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            enableFloatWindow = prefs.getBoolean(
                    "assistant_pref_enable_float_window_key", true);
        }

        return enableFloatWindow;
    }
}
