/*
 * Supplies the tutorial card for the backup and data feature group, with its feature URIs set in
 * initializeAttributes. For unregistered users the card's action opens activation instead of the
 * feature, and the feature is shown as enabled and visible; registered users get the inherited
 * behavior. Help HTML comes from help_tutorial_backup.xml and uses the application context kept
 * during initialization.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.QuaveVexIntents;

public class BackupTutorialFragment extends TutorialFragment {
    private Context appContext = null;

    @Override
    public boolean performAction() {
        boolean result = false;
        // Unregistered users are sent to activation with trigger_id 2 and a follow-up action,
        // stored in intentExtras before launchAction runs.
        if (UserProperties.getBoolean4(getActivity(), "user_registered")) {
            result = super.performAction();
        } else {
            Bundle extras = new Bundle();
            extras.putInt("trigger_id", 2);
            extras.putString("action_after_activation",
                    "mcafee.intent.action.main.backup");
            intentExtras = extras;

            result = launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
        return result;
    }

    @Override
    protected void initializeAttributes(Context context) {

        super.initializeAttributes(context);
        // Three feature URIs joined by '|'.
        featureUris = "ws.view.secure|ws.view.restore|ws.view.backup";
        disabledIconId = ResourceIds.drawable.ws_backup_restore_wipe_disabled;
        enabledIconId = ResourceIds.drawable.ws_backup_restore_wipe;
        title = context
                .getText(ResourceIds.string.ws_menu_manage_data_with_wipe);
        summary = context
                .getText(ResourceIds.string.ws_menu_manage_data_with_wipe_sub);

        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence getHeaderText() {
        return getText(ResourceIds.string.ws_welcome_popup_manage_data_header);
    }

    @Override
    protected String getHelpHtml()
    {
        // Uses the context from initializeAttributes, so that method must have run before this one
        // is called.
        return new HelpGenerator(appContext).generateTutorialHtml("help_tutorial_backup.xml",
                "tutorial-group-backup",
                "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}");
    }

    /**
     * Uses the default handling for registered users; otherwise sets the
     * feature state directly. The view is refreshed in both cases.
     */
    @Override
    public void updateFeatureState() {
        if (UserProperties.getBoolean4(getActivity(), "user_registered")) {
            super.updateFeatureState();
        } else {
            setFeatureEnabled(true);
            setFeatureVisible(true);
            applyFeatureState();
        }
        refreshView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refreshes once the view exists, so the view reflects the feature state set before it was
        // created.
        refreshView();
    }
}
