/*
 * Runs as a task step: when PIN protection is enabled and a PIN is currently required, it starts
 * the ask-PIN main menu and finishes the host activity; otherwise it completes through finish2(),
 * and when detached it does nothing.
 */
package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.pinmanager.MainMenuPinActivity;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;

public class PINCheckTaskFragment extends TaskFragment {

    @Override
    public void execute() {
        final Activity activity = getActivity();
        if (activity != null) {
            if (AppConfigStore.initBuddyUri(activity).isPinEnabled()&& MainMenuPinActivity.isPinRequired())
            {
                startActivity(IntentFactory.createIntent(activity, QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.toString()));
                activity.finish();
            } else {
                finish2();
            }
        }
    }
}
