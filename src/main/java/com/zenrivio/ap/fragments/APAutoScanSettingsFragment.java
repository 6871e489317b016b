/*
 * Preference screen with a single auto-scan checkbox loaded from preference_ap_popup. The checkbox
 * starts from AppPrivacyManager.isScanning(). When the user changes it, the new value is written
 * through setCloudEnabled.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;

/**
 * Fragment that displays the AppProtection auto scan option
 */
public class APAutoScanSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);

        // Any failure here, such as a missing key making findPreference return null, is logged.
        // The screen is then left without the change listener.
        try {
            addPreferencesFromResource(ResourceIds.xml.preference_ap_popup);

            CheckBoxPreference notificationPreference = (CheckBoxPreference) findPreference("ap_pref_key_realtimescan");
            notificationPreference.setChecked(AppPrivacyManager.getInstance(getActivity()).isScanning());
            notificationPreference.setOnPreferenceChangeListener(this);
        } catch (Exception e) {
            LogFacade.info("APAutoScanSettingsFragment", "onCreatePreferences failed!", e);
        }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		Activity activity = getActivity();
		// If the fragment is detached, the change is accepted but not stored.
		if (null != activity) {
			AppPrivacyManager apParam = AppPrivacyManager.getInstance(activity);
			// A CheckBoxPreference delivers its new state as a Boolean, so the cast holds for this
			// preference.
			apParam.setCloudEnabled((Boolean)newValue);
		}

        // Returning true lets the checkbox keep its new checked state.
        return true;
    }
}
