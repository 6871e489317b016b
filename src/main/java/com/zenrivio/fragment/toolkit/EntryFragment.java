package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * View model: an entry with title and summary whose click performs its action (its intent or its
 * target fragment) once its required permissions are granted; until then a click asks for them.
 */
public class EntryFragment extends ActionFragment implements View.OnClickListener {
    protected CharSequence title = null;
    protected CharSequence summary = null;
    protected boolean clickable = true;

    private TextView titleView;
    private TextView summaryView;

    public void setTitle(CharSequence title) {
        this.title = title;

        if (null != this.titleView) {
            this.titleView.setText(title);
        }
    }

    /**
     * Sets the background of the entry's view; nothing happens before the view exists.
     */
    protected void setBackgroundImage(int resId) {
        View v = this.getView();
        if (null != v) {
            v.setBackgroundResource(resId);
        }
    }

    /**
     * Runtime permissions the action needs; none by default. May be null.
     */
    public String[] getRequiredPermissions() {
        return new String[0];
    }

    /**
     * The required permissions not granted yet; empty without an activity or before API 23.
     */
    protected String[] getDeniedPermissions() {
        Activity activity = this.getActivity();
        String[] required = this.getRequiredPermissions();
        if (null == activity || null == required || Build.VERSION.SDK_INT < 23) {
            return new String[0];
        }

        List<String> denied = new ArrayList<String>();
        for (String permission : required) {
            if (null != permission && PackageManager.PERMISSION_GRANTED != activity
                    .checkSelfPermission(permission)) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[denied.size()]);
    }

    /**
     * Asks the user for the required permissions not granted yet.
     */
    protected void requestPermissionsIfNeeded() {
        String[] denied = this.getDeniedPermissions();
        if (0 != denied.length) {
            this.getActivity().requestPermissions(denied, 0);
        }
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;

        if (null != this.summaryView) {
            this.summaryView.setText(summary);
            this.summaryView.setVisibility(null != summary ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows title and summary in their views, when the layout has them.
     */
    protected void refreshTexts() {
        if (null != this.titleView && null != this.title) {
            this.titleView.setText(this.title);
        }
        this.setSummary(this.summary);
    }

    @Override
    public void onClick(View v) {
        if (this.clickable) {
            if (0 == this.getDeniedPermissions().length) {
                this.performAction();
            } else {
                this.requestPermissionsIfNeeded();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (null != v) {
            this.titleView = (TextView) v.findViewById(ResourceIds.id.title);
            this.summaryView = (TextView) v.findViewById(ResourceIds.id.summary);

            v.setOnClickListener(this);
            v.setClickable(this.clickable);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.refreshTexts();
    }
}
