/*
 * Supplies the tutorial card for device performance. initializeAttributes sets the icons, title
 * and summary and keeps the application context. getHelpHtml uses that context to build the help
 * page from help_tutorial_optimizedevice.xml with the shared dark style, so it needs
 * initializeAttributes to have run first.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;

public class PerformanceTutorialFragment extends TutorialFragment
{
    /**
     * Application context, set in initializeAttributes; null until then.
     */
    private Context appContext = null;

    @Override
    protected void initializeAttributes(Context context)
    {
        super.initializeAttributes(context);
        disabledIconId = ResourceIds.drawable.performance_icon_disabled;
        enabledIconId = ResourceIds.drawable.performance_icon_enabled;
        title = context.getText(ResourceIds.string.tutorial_performance_title);
        summary = context.getText(ResourceIds.string.tutorial_performance_summary);
        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence getHeaderText() {
        return getText(ResourceIds.string.tutorial_performance_title);
    }

    @Override
    protected String getHelpHtml() {
        return new HelpGenerator(appContext)
                .generateTutorialHtml("help_tutorial_optimizedevice.xml",
                                      "tutorial-group-optimizedevice",
                                      "body{color:#bdbdbd; background-color:#272727;} a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}");
    }
}
