/*
 * Supplies the tutorial card for one feature group: initializeAttributes fills the inherited icon,
 * title and summary fields and keeps the application context. getHelpHtml later uses that context
 * to build the help page from help_tutorial_privacy.xml. The page gets a fixed dark style plus CSS
 * rules that hide sections when the manufacturer or feature checks fail.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.resources.ResourceIds;

public class AATutorialFragment extends TutorialFragment{
	private Context appContext = null;

	@Override
	protected void initializeAttributes(Context context) {
		super.initializeAttributes(context);

		disabledIconId = ResourceIds.drawable.ws_aa_disabled;
		enabledIconId = ResourceIds.drawable.ws_aa;
		title = context.getText(ResourceIds.string.privacy_string);
		summary = context.getText(ResourceIds.string.ws_menu_appalert_sub);

		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getHeaderText() {
		return getText(ResourceIds.string.privacy_string);
	}

    @Override
    protected String getHelpHtml()
    {
        StringBuilder fOverride = new StringBuilder();
        // Either condition hides the profile section; the JunkFilouDelegate checks use the context
        // stored in initializeAttributes, so that method must have run first.
        if(Build.MANUFACTURER.equals("Amazon") || (!new JunkFilouDelegate(appContext).isFeatureEnabled2("mm"))) {
            fOverride.append(" .tutorial-privacy-setting-profile{display:none;}");
        }
        if(!new JunkFilouDelegate(appContext).isFeatureEnabled2("la"))
            fOverride.append(" .tutorial-privacy-lock-unlock-apps{display:none;}");

        return new HelpGenerator(appContext).generateTutorialHtml("help_tutorial_privacy.xml",
                "tutorial-group-privacy",
                "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + fOverride.toString());
    }
}
