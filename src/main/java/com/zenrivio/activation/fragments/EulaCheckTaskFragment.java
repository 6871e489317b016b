/*
 * Blocks startup until the EULA is accepted. If it already is, or there is no activity or storage,
 * the task finishes at once; otherwise it opens WelcomeActivity for a result. A RESULT_OK reply
 * finishes the task, and any other reply closes all tracked activities and kills the process.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.activitystack.ActivityStackManager;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegistrationStorage;

public class EulaCheckTaskFragment extends TaskFragment {
    private static final int REQUEST_CODE_WELCOME = 100001;

    @Override
    public void execute() {
        Activity context = getActivity();

        if (context == null) {
            finish2();
            return;
        }

        RegistrationStorage registrationSettings = RegistrationStorage.getInstance(context);

        if ((registrationSettings == null) || registrationSettings.isEulaAccepted()) {
            finish2();
            return;
        }

        Intent intent = new Intent(context.getApplicationContext(), WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Passes the host activity's extras on to WelcomeActivity; when there are no extras,
        // nothing is copied.
        Bundle extra = context.getIntent().getExtras();

        if (extra != null) {
            intent.putExtras(extra);
        }

        startActivityForResult(intent, REQUEST_CODE_WELCOME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel or any other request code counts as refusal: every activity in the stack is
        // finished before the process is killed.
        if (requestCode == REQUEST_CODE_WELCOME && resultCode == Activity.RESULT_OK) {
            finish2();
        } else {
            Activity context = getActivity();
            if (context != null) {
                ActivityStackManager stkManager = new ActivityStackManager(
                        context.getApplicationContext());
                stkManager.finishActivities(ActivityStackTarget.ALL);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
