/*
 * Supplies the tutorial card for the missing-device feature group. initializeAttributes reads a
 * device check and a feature check into two flags. Those flags then choose the summary text and
 * which sections of the help page from help_tutorial_md.xml are hidden. As in the backup card,
 * unregistered users are routed to activation and see the feature as enabled and visible.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.property.UserProperties;
import com.ixsarix.utils.QuaveVexIntents;

public class MDTutorialFragment extends TutorialFragment{
    /**
     * Set when the ConfigManager device check is true; switches the summary text and the help
     * sections shown.
     */
    private boolean locationWipeFeature = false;
    /**
     * Set when the mugshot feature, looked up by its string resource, is not enabled; hides the
     * mugshot help section.
     */
    private boolean mugshotUnavailable = false;
    private Context appContext;

    @Override
    public boolean performAction() {
        boolean result = false;

        // Unregistered users go to activation with trigger_id 1 and a follow-up action, kept in
        // intentExtras for launchAction.
        if (UserProperties.getBoolean4(getActivity(), "user_registered")) {
            result = super.performAction();
        } else {
            Bundle extras = new Bundle();
            extras.putInt("trigger_id", 1);
            extras.putString("action_after_activation", "mcafee.intent.action.main.lock");
            intentExtras = extras;

            result = launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }

        return result;
    }

    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);

        appContext = context.getApplicationContext();

        JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(context.getApplicationContext());
        // Both flags start false and are only ever set to true here; getHelpHtml reads them later.
        if (ConfigManager.getInstance(appContext.getApplicationContext()).isKindleFire()) {
            locationWipeFeature = true;
        }
        if (!junkFilouDelegate.isFeatureEnabled2(context.getString(ResourceIds.string.feature_mugshot))) {
            mugshotUnavailable = true;
        }

        featureUris = "ws.view.secure|ws.lock|ws.track.location|ws.mugshot";
        disabledIconId = ResourceIds.drawable.ws_missing_device_disabled;
        enabledIconId = ResourceIds.drawable.ws_missing_device;
        title = context.getText(ResourceIds.string.ws_missing_device_title);
        if (locationWipeFeature) {
            summary = context.getText(ResourceIds.string.ws_feature_lw);
        } else {
            summary = context.getText(ResourceIds.string.ws_missing_device_sub);
        }
    }

    @Override
    protected CharSequence getHeaderText() {
        return getText(ResourceIds.string.ws_missing_device_title);
    }

    @Override
    protected String getHelpHtml()
    {
        HelpGenerator helpGenerator = new HelpGenerator(appContext);
        StringBuilder fOverride = new StringBuilder();
        if (mugshotUnavailable) {
            fOverride.append(" .tutorial-feature-md-mugshot{display: none;}");
        }

        // The two cases hide complementary description sections: with the flag set, the locate and
        // normal-description sections are hidden; without it, the hide-location description is
        // hidden.
        if (locationWipeFeature) {
            fOverride.append(" .tutorial-feature-md-locate-device{display: none;}");
            fOverride.append(" .tutorial-feature-md-desc-normal{display: none;}");
        }  else {
            fOverride.append(" .tutorial-feature-md-desc-hidelocation{display: none;}");
        }

		// Relies on appContext and the flags set in initializeAttributes, so that method must run
		// first.
		return helpGenerator.generateTutorialHtml("help_tutorial_md.xml",
                "tutorial-group-md",
                "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + fOverride.toString());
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
        // Refreshes after the view exists so it shows the state already set.
        refreshView();
    }

}
