package com.zenrivio.fragment;

import android.preference.PreferenceScreen;

/**
 * Framework preference fragment that lets subclasses drop hidden preferences each time
 * preferences are added from a resource.
 */
public class PreferenceFragmentEx extends android.preference.PreferenceFragment {
    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);

        PreferenceScreen screen = this.getPreferenceScreen();
        if (null != screen) {
            this.removeHiddenPreferences(screen);
        }
    }

    /**
     * Removes the preferences of the screen that must not show. Nothing is hidden by default.
     */
    public void removeHiddenPreferences(PreferenceScreen pref) {
    }
}
