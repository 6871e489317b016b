/*
 * Small settings screen with one Wi-Fi protection checkbox loaded from its own preference XML.
 * onResume gives the checkbox this fragment as its listener and sets its state from the stored
 * flag and the permission check. Any switch writes the stored flag at once. Switching on while
 * permissions are missing starts a runtime request and keeps the checkbox unticked, and the flag
 * is written again when the request is fully granted. Exceptions while loading, resuming or
 * requesting are caught and dropped, so a missing checkbox leaves the screen without it.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtils;

public class WiFiAutoSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    /**
     * Stays null until addPreferencesOnce finds it; the catch in onResume covers the case where it
     * remains null.
     */
    private CheckBoxPreference wifiProtectionPref = null;

    /**
     * Same permission flow as in SASettingsFragment, but the flag is written through
     * WiFiStorageAgent instead of a field.
     */
    protected void requestWifiPermission() {
        final Activity activity = getActivity();
        if (null == activity)
            return;
        String[] listOfRequiredPermissions =
                PermissionUtils.getUngrantedPermissions(activity, SAComponent.getWifiPermissions());

        PermissionUtils.trackPermissionRequest(activity, "Wi-Fi Security", listOfRequiredPermissions, null);

        ((BaseActivity)activity).requestRuntimePermissions(SAComponent.getWifiPermissions(), new BaseActivity.PermissionResultListener() {

            @Override
            public void onPermissionResult(String[] permissions, boolean[] granted, String[] permissionNames, boolean[] permissionGranted) {
                PermissionUtils.trackPermissionRequest(activity.getApplicationContext(), "Wi-Fi Security", permissionNames, permissionGranted);

                if (PermissionUtils.allGranted(granted)) {
                    WiFiStorageAgent.getSettingsStorage(activity).edit()
                            .putBoolean("WiFiprotection", true).commit();
                } else {
                    LogFacade.debug("EntryFragment", "show no permission toast.");
                    Toast.makeText(getActivity(), ResourceIds.string.ws_no_permissions_tips,
                            1).show();
                }
            }
        });
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);

        try {
            // This XML is added on top of whatever the base class added; if loading throws, the
            // field stays null.
            addPreferencesFromResource(ResourceIds.xml.preference_wifi_popup);
            wifiProtectionPref = (CheckBoxPreference) findPreference("wifi_pref_protection_settings_key");
        } catch (Exception e) { }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object arg1) {
        FragmentActivity activity = getActivity();
        // A detached fragment accepts the change without storing anything.
        if (null == activity)
            return true;
        // The preference is matched by its key, not by the field reference.
        if ("wifi_pref_protection_settings_key".equals(preference.getKey())) {
            if (arg1 != null && (arg1 instanceof Boolean)) {
                // The flag takes the new value in both directions, so turning off needs no
                // confirmation.
                WiFiStorageAgent.getSettingsStorage(activity).edit()
                        .putBoolean("WiFiprotection", ((Boolean) arg1)).commit();
                if (((Boolean) arg1)) {
                    final boolean needPermissionRequest = com.zenrivio.android.mmssuite.SAComponent.needsWifiPermissions(activity);
                    if (needPermissionRequest) {
                        try {
                            requestWifiPermission();
                        } catch (Exception e) {}
                        // Refusing keeps the checkbox unticked, even when the permission request
                        // itself threw.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            boolean enabled =
                    isWifiProtectionOn(getActivity());
            wifiProtectionPref.setChecked(enabled);
            // The listener is attached on every resume rather than at load, so changes are handled
            // only after the first resume.
            wifiProtectionPref.setOnPreferenceChangeListener(this);
        } catch (Exception e) {}
    }

    private boolean isWifiProtectionOn(Context context) {
        // Reads off when nothing is stored or while any Wi-Fi permission is missing.
        return !SAComponent.needsWifiPermissions(context) &&
                WiFiStorageAgent.getSettingsStorage(context).getBoolean("WiFiprotection", false);
    }
}
