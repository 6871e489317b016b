/*
 * Status feature fragment that defaults to a progress layout and binds its progress bar, scan
 * pane, scan text fields and cancel button once the view exists.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

public class ProgressStatusFeatureFragment extends StatusFeatureFragment {
    protected View cancelButton;
    private ProgressBar progressBar;
    private View scanPane;
    private TextView scanDesc;
    private TextView scanCount;

    // ///////////////////////////////////////////////////////////////////////////
    // Inherits from FeatureFragment
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        // Replaces the layout the superclass set in onInitialize; a layout attribute read
        // afterwards in initialize still takes precedence.
        this.layoutResId = ResourceIds.layout.progress_feature_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lookups run after the superclass has bound its own views. Each field is null when the
        // layout lacks that id.
        this.progressBar = (ProgressBar) view
                .findViewById(ResourceIds.id.progress_bar);
        this.scanPane = view.findViewById(ResourceIds.id.scanPane);
        this.scanDesc = (TextView) view.findViewById(ResourceIds.id.scanDesc);
        this.scanCount = (TextView) view.findViewById(ResourceIds.id.scanCount);

        // Visible to subclasses, and null when the layout has no cancel_button.
        this.cancelButton = view.findViewById(ResourceIds.id.cancel_button);
    }
}
