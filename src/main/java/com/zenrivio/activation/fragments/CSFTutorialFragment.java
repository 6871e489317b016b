/*
 * Supplies the tutorial card for the csf feature and chooses its title, summary, header and help
 * content by Android version. Devices below KitKat get the texts variant, and KitKat and above get
 * the variant without texts. The help page from help_tutorial_csf.xml hides the section that does
 * not match the running version.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;

public class CSFTutorialFragment extends TutorialFragment
{
    private Context appContext = null;

    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);

        featureUris = "csf";
        disabledIconId = ResourceIds.drawable.ws_csf_disabled;
        enabledIconId = ResourceIds.drawable.ws_csf;

        // API level 19 (KitKat) is the split point; getHeaderText and getHelpHtml use the same
        // test, so all three stay consistent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            title = context.getText(ResourceIds.string.ws_menu_csf);
            summary = context.getText(ResourceIds.string.ws_menu_csf_sub);
        }
        else
        {
            title = context.getText(ResourceIds.string.ws_menu_csf_no_texts);
            summary = context.getText(ResourceIds.string.ws_menu_csf_sub_no_texts);
        }

        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence getHeaderText() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                getText(ResourceIds.string.ws_welcome_csf_1) :
                getText(ResourceIds.string.ws_welcome_csf_with_no_sms_1);
    }

    @Override
    protected String getHelpHtml()
    {
        StringBuilder fOverride = new StringBuilder();
        // Exactly one of the two version sections is hidden; for example, on API 21 the
        // low-version section is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            fOverride.append(" .tutorial-feature-csf-low-version{display:none;}");
        else
            fOverride.append(" .tutorial-feature-csf-high-version{display:none;}");

        return new HelpGenerator(appContext).generateTutorialHtml("help_tutorial_csf.xml",
                "tutorial-group-csf",
                "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + fOverride.toString());
    }
}
