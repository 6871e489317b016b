/*
 * Assistant icon that offers the add-device flow and shows itself only when the user qualifies for
 * it. refreshEnabledState combines registration, config and product flags with the subscription
 * expiry to set the enabled flag. refreshVisibility maps that flag to VISIBLE or GONE and asks the
 * parent to relayout. As an Observer, update reposts the visibility refresh onto the UI thread, so
 * it can be called from any thread. A click launches the one-click download screen and sends two
 * reports.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.property.UserProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

public class OneClickAssistantView extends AssistantIconView implements View.OnClickListener, Observer {

    public OneClickAssistantView(Context context) {
		this(context, null);
	}

    public OneClickAssistantView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public OneClickAssistantView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
		
    /**
     * Enabled needs all four conditions: the user is registered, the one-click download config is
     * on, subscription time remains, and the flex product flag is set. For example, an expiry one
     * hour away gives mills of 3,600,000 and passes, while an expiry already past gives a negative
     * value and disables the view. The two uptrade flags are read and logged but do not affect the
     * result.
     */
    private void refreshEnabledState() {

        Context context = getContext();

        final long mills = new JunkFilouDelegate(context)
                .getSubscriptionExpiryTime() - System.currentTimeMillis();
        final boolean isRegistered = UserProperties.getBoolean(context, "user_registered");
        final boolean isOneClickdownloadEnabled = ConfigManager.getInstance(context)
                .getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);
        final boolean isUpTradeEnabled = ConfigManager.getInstance(context)
                .getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
        final boolean isUpTradeEnabledForActiveSubscription = ConfigManager
                .getInstance(context).getBooleanConfig(
                        ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
        final boolean isFlex = ProductProperties.getBoolean(context,
                "is_flex");
        if (LogFacade.isLoggable("OneClickAssistantView", 3)) {
            LogFacade.debug("OneClickAssistantView", "the mills is + "
                    + mills);
            LogFacade.debug("OneClickAssistantView", "the isRegistered is + "
                    + isRegistered);
            LogFacade.debug("OneClickAssistantView",
                    "the isOneClickdownloadEnabled is + "
                            + isOneClickdownloadEnabled);
            LogFacade.debug("OneClickAssistantView",
                    "the isUpTradeEnabled is + " + isUpTradeEnabled);
            LogFacade
                    .debug("OneClickAssistantView",
                            "the isUpTradeEnabledForActiveSubscription is + "
                                    + isUpTradeEnabledForActiveSubscription);
            LogFacade.debug("OneClickAssistantView", "the isFlex is = "
                    + isFlex);
        }
        setAssistantEnabled(isRegistered && isOneClickdownloadEnabled
                && mills > 0 && isFlex);
    }

    /**
     * Sets this view's visibility, updates the parent's visibility, then requests a relayout so
     * the layout reflects the change.
     */
    private void refreshVisibility() {
        if (isAssistantEnabled())
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
        updateParentVisibility();
        onRelayoutRequested();
    }

    /**
     * Sends the widget_add_device event; if no report sink is available, nothing is sent.
     */
    private void reportAddDevice() {
        Context cx = getContext();
        ReportSink rs = new ReportManagerDelegate(cx);
        if (!rs.isAvailable())
            return;
        Report report = ReportBuilder.createReport("event");
        report.putField("event", "widget_add_device");
        report.putField("category", "Widget");
        report.putField("action", "Add Device");
        report.putField("feature", "Convenience");
        report.putField("trigger", "Widget");

        rs.report(report);
        LogFacade.debug("REPORT", "Add device");
    }

    @Override
    public void showView() {
        super.showView();
        // The view is its own click listener, set again on every show.
        setOnClickListener(this);
        refreshEnabledState();
        refreshVisibility();
	}

    @Override
    public void onStateChanged() {
        refreshEnabledState();
        update(null, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On attach, visibility is refreshed from the last computed enabled state, without
        // recomputing it.
        update(null, null);
    }

    @Override
    public void onClick(View v) {
        final Intent in = IntentFactory.createIntent(getContext(), "mcafee.intent.action.ixsarix.oneclickdownload");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When a callback is set, the action is marked done before the activity is launched.
        if (relayoutCallback != null) {
            relayoutCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
        }
        launchActivity(getContext(), in);
        // Two reports are sent: the base widget-action report and the add-device event.
        reportWidgetAction("Add Device");
        reportAddDevice();
    }

    @Override
    public void update(Observable observable, Object data) {
        UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshVisibility();
            }

        });

    }
}
