/*
 * Answers the three feature checks of the single-feature settings fragment for the assistant by
 * asking the AssistantManager singleton, one question per method. Each check reports false while
 * the fragment is detached from its activity, because no context is then available to reach the
 * manager.
 */
package com.zenrivio.assistant.fragment;

import android.support.v4.app.FragmentActivity;

import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;

public class AssistantSettingsEntryFragment extends MonoFeatureFragment {

    @Override
    protected boolean isFeatureEnabled() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        return AssistantManager.getInstance(activity).isAssistantEnabled();
    }

    @Override
    protected boolean isFeatureAvailable() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        return AssistantManager.getInstance(activity).isWidgetFeatureAvailable();
    }

    @Override
    protected boolean isFeatureActive() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        return AssistantManager.getInstance(activity).isFeatureActive();
    }
}
