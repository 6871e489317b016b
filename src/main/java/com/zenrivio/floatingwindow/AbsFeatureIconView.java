/*
 * Shows or hides an icon by whether any feature in its feature string is both enabled and visible.
 * Each state change posts refreshFeatureState to the UI thread, which acts only when that answer
 * changes: it then updates the enabled flag, the visibility, the table dividers and the
 * floating-window layout.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.concurrent.UIThreadHandler;
import com.zenrivio.junkfilou.FeatureGroup;

public abstract class AbsFeatureIconView extends AssistantIconView {

	/**
	 * Starts true, so a first refresh that also finds true changes nothing.
	 */
	private boolean featureEnabled = true;
	private String featureUri;

	public AbsFeatureIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		featureUri = getFeatureURI();
	}

	public AbsFeatureIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		featureUri = getFeatureURI();
	}

	public AbsFeatureIconView(Context context) {
		super(context);
		featureUri = getFeatureURI();
	}

	@Override
	public void onStateChanged() {
		// Notifications may arrive on a background thread through notifyListenersAsync.
		UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshFeatureState();
            }
        });
	}

	protected abstract String getFeatureURI();

	protected void refreshFeatureState() {
		FeatureGroup featureGrp = new FeatureGroup(getContext(), featureUri);
		// An empty feature string reads as enabled and visible.
		boolean newFeatureEnabled = featureGrp.anyFeatureEnabled() && featureGrp.anyFeatureVisible();
		if (featureEnabled != newFeatureEnabled) {
			featureEnabled = newFeatureEnabled;
			setAssistantEnabled(featureEnabled);
			setVisibility(featureEnabled ? VISIBLE : GONE);
			updateParentVisibility();// Let parent redraw
			onRelayoutRequested(); // Let floating window update
		}
	}

	protected boolean isFeatureEnabled() {
		return featureEnabled;
	}
}
