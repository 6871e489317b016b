/*
 * A tile that shows while the notification store holds at least one notification, with the count
 * set as the badge drawable's level, and that opens the notifications screen on tap. It observes
 * the store from showView until hideView. Each store change posts refreshCount to the UI thread,
 * which sets visibility and the badge, then updates the view state and requests a relayout.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.ViewStateListener;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.resources.R;

import java.util.Observable;
import java.util.Observer;

public class InAppNotificationView extends AssistantIconView implements ViewStateListener, Observer {
	private Context context = null;
	private int notificationCount = 0;
	
	/**
	 * The shorter constructors chain down to the three-argument one with null attributes and style
	 * 0, which stores the context.
	 */
	public InAppNotificationView(Context context) {
		this(context, null);
	}

	public InAppNotificationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public InAppNotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	public void showView() {
		super.showView();
		
		// Registered here and removed in hideView; java.util.Observable ignores an observer that
		// is added twice.
		NotificationStore.getInstance(context).addObserver(this);
		refreshCount();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is built through IntentFactory with flags for a new task, and the
				// action is marked done before launch.
				if (context != null) {
					Intent intent = IntentFactory
							.create(context, "mcafee.intent.action.notifications");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);                    
                    if (relayoutCallback != null) {
                        relayoutCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                    }
					launchActivity(context, intent);				
					reportWidgetAction("Notifications");
				}
			}
		});
	}

	@Override
	public void hideView() {
		super.hideView();
		NotificationStore.getInstance(context).deleteObserver(this);
	}

	/**
	 * Kept as one runnable, so every store change posts the same instance.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshCount();
		}
	};
	private void refreshCount() {
		notificationCount = NotificationStore.getInstance(context).getNotificationCount();
		if (LogFacade.isLoggable("InAppNotificationView", Log.DEBUG)) {
			LogFacade.debug("InAppNotificationView", "count=" + notificationCount);
		}
		View icon = findViewById(R.id.icon);
		ImageView notifyCount = (ImageView) findViewById(R.id.notifycount);
		// The count becomes the badge level, so 3 notifications set level 3; a count of zero hides
		// the whole tile.
		if(notificationCount > 0) {
			setVisibility(VISIBLE);
			setEnabled(true);
			setClickable(true);
			icon.setEnabled(true);
			notifyCount.setVisibility(VISIBLE);
			notifyCount.getDrawable().setLevel(notificationCount);
		} else {
			setVisibility(GONE);
		}
		updateViewState();
		onRelayoutRequested();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observable may notify on any thread, so the refresh is posted to the UI thread before it
		// touches views.
		UIThreadHandler.runOnUiThread(refreshRunnable);
	}

	@Override
	public void onStateChanged() {
		// N/A
	}
}
