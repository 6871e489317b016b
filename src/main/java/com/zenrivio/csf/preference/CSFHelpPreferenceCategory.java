/*
 * A help preference category whose title and help text depend on the Android version. Below KitKat
 * it uses the general rules title and help_contextual_csf.xml. From KitKat on it uses the title
 * with no SMS and the calls-only help file. getHelpText has HelpContent build the help markup and
 * turns it into styled text with Html.fromHtml.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpContent;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.res.ResourceIds;

public class CSFHelpPreferenceCategory extends HelpPreferenceCategory {
    private Context context = null;

    public CSFHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTitle(context);

        // Stored as the application context and used later by getHelpText; applyTitle runs before
        // this assignment, which works because it reads only resource ids.
        this.context = context.getApplicationContext();
    }

    public CSFHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTitle(context);

        this.context = context.getApplicationContext();
    }

    public CSFHelpPreferenceCategory(Context context) {
        super(context);
        applyTitle(context);

        this.context = context.getApplicationContext();
    }

    @Override
    protected CharSequence getHelpText() {
        // A new HelpContent is built on each call, so the text reflects the help files at the
        // moment it is requested.
        HelpContent help = new HelpContent(context);
        StringBuilder builder = new StringBuilder();
        // From KitKat on, only the calls help is shown
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            builder.append(help.generateContextualHelp("help_contextual_csf.xml", "contextual-feature-csf"));
        } else {
            builder.append(help.generateContextualHelp("help_contextual_csf_only_calls.xml", "contextual-feature-csf"));
        }

        // fromHtml converts the generated markup into a styled CharSequence for display.
        return Html.fromHtml(builder.toString());
    }

    /**
     * The context parameter is not read; the title depends only on the SDK level.
     */
    private void applyTitle(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setTitle(ResourceIds.string.csf_filter_rules_title);
        } else {
            setTitle(ResourceIds.string.csf_filter_rules_title_with_no_sms);
        }
    }
}
