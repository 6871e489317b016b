package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

/**
 * View model: an entry of the security report with a status line (summary view) and a detail
 * line (detail view). updateState runs on each resume; a disabled entry is greyed and not
 * clickable.
 */
public class SecurityReportEntryFragment extends EntryFragment {
    private CharSequence detailText = null;
    private boolean disabled = false;
    private TextView detailView;

    public boolean isReady() {
        return this.isAdded() && null != this.getView();
    }

    public void setStatusText(CharSequence text) {
        this.summary = text;
    }

    public void setDetailText(CharSequence text) {
        this.detailText = text;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        this.refreshView();
    }

    /**
     * Shows the current texts and enabled state; nothing happens before the view exists.
     */
    public void refreshView() {
        View v = this.getView();
        if (null != v) {
            this.refreshTexts();

            if (null != this.detailView) {
                this.detailView.setText(this.detailText);
                this.detailView.setVisibility(null != this.detailText ? View.VISIBLE : View.GONE);
            }

            v.setEnabled(!this.disabled);
            v.setClickable(this.clickable && !this.disabled);
        }
    }

    /**
     * Brings the entry's state up to date; the base enables it and refreshes the view.
     */
    public void updateState() {
        this.setDisabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.detailView = (TextView) view.findViewById(ResourceIds.id.detail);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.updateState();
    }
}
