/*
 * A list preference that treats its XML android:summary as a format string and shows the chosen
 * entry through it. The format is read once in the constructor and replaced by later setSummary
 * calls. Each value change pushes the freshly formatted text back into the base summary.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.preference.ListPreference;
import com.zenrivio.res.ResourceIds;

public class RulesListPreference extends ListPreference {

    /**
     * Holds the format read from android:summary; while it is null, getSummary falls back to the
     * base summary.
     */
    private String summaryFormat;

    public RulesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = android.content.a.a.a(context.obtainStyledAttributes(attrs,
                ResourceIds.styleable.Preference, 0, 0));
        summaryFormat = a
                .getString(ResourceIds.styleable.Preference_android_summary);
        // The styled attributes are recycled once the summary has been read.
        a.recycle();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        // With format "Mode: %s" and selected entry "Black list", the result is "Mode: Black
        // list"; with no entry selected, the base summary is returned.
        return (null == summaryFormat || null == entry) ? super.getSummary() : String.format(summaryFormat, entry);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Passing null drops the format, and any other new text becomes the format, so callers set
        // formats rather than final text.
        if (null == summary && null != summaryFormat) {
            summaryFormat = null;
        } else if (null != summary && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
        super.setSummary(getSummary());
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Reapplies the summary after the value changes so the shown text follows the newly
        // selected entry.
        super.setSummary(getSummary());
    }
}
