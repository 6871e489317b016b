/*
 * A checkbox preference drawn with a radio-button widget layout. Clicks are ignored while it is
 * checked, so a click can only turn it on. onBindView copies the preference's checked state into
 * the radio widget each time the row is bound.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.zenrivio.preference.CheckBoxPreference;
import com.zenrivio.resources.ResourceIds;

/**
 * A check box preference shown as a radio button, which cannot be unchecked by clicking it.
 *
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context) {
        this (context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The radio-button widget layout replaces the default checkbox widget.
        setWidgetLayoutResource(ResourceIds.layout.vsm_preference_widget_radiobutton);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View checkboxView = view.findViewById(ResourceIds.id.radio_buttom);
        // The widget state is set only when the view with that id exists and implements Checkable.
        if (checkboxView != null && checkboxView instanceof Checkable) {
            ((Checkable) checkboxView).setChecked(isChecked());
        }
    }

    @Override
    protected void onClick() {
        // While checked, the click never reaches CheckBoxPreference, so the value cannot be
        // toggled off this way.
        if (!isChecked()) {
            super.onClick();
        }
    }
}
