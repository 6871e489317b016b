/*
 * Draws the small floating icon that sits on a screen edge and opens the large assistant popup
 * when tapped or when a share is triggered. Its background, scan progress bars and side text come
 * from the check-up state, the overall status and the battery or memory figures. Every listener
 * callback here only calls iconRefresher.schedule(), which runs updateLayout on the UI thread, so
 * all view updates happen in one place. onCreate registers the listeners and onDestroy removes
 * them. The bigWindow field holds the open popup: openPopupWindow sets it and that popup's
 * onDetach callback clears it.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.monitor.CheckUpManager.CheckUpState;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.floatingwindow.AssistantPopupWindow;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.IconContentSwitcher;
import com.zenrivio.floatingwindow.PopupLifecycleListener;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareTriggerListener;

import java.util.Observable;
import java.util.Observer;

public class FloatingIcon extends BaseFloatingIcon implements SharedPreferences.OnSharedPreferenceChangeListener, CheckUpManager.CheckUpStateListener, FloatingIconDragListener.Callback, StatusMonitor.StatusObserver, ShareTriggerListener, Observer {
    /**
     * Set by updateLayout just before it calls updateIconState, which reads it; true while the
     * check-up state is anything other than Idle, ScanFail or ScanFinished.
     */
    private boolean scanning = false;
    /**
     * Created on the first updateIconState call and reused after that; it shows or hides the
     * memory or battery text next to the icon, and updateLayout reads whether that text is shown.
     */
    protected IconContentSwitcher switcherController = null;
    /**
     * The popup that is open now, or null; onDetach compares against it by identity, so a popup
     * that has already been replaced cannot clear its successor.
     */
    protected AssistantPopupWindow bigWindow = null;
    /**
     * Saves the icon position in onPositionChanged and supplies it again in getOriginPosition.
     */
    private FloatingIconPositionHelper positionHelper = null;
    private Context context = null;


    /**
     * Check-up progress changes the scan bars and the side text, so it only schedules a redraw
     * instead of drawing here.
     */
    @Override
    public void onStateChanged(CheckUpState state) {
        iconRefresher.schedule();
    }

    /**
     * Rebuilds the whole icon in a fixed order: background by edge, the scanning flag, the side
     * content, the background level and progress bars, the side arrow views, then a layout
     * request.
     */
    protected void updateLayout() {
        if (LogFacade.isLoggable("FloatingIcon2", Log.DEBUG)) {
            LogFacade.debug("FloatingIcon2", "the direction is " + isOnRightEdge());
            LogFacade.debug("FloatingIcon2", "the on edge is " + isOnEdge());
        }

        View smallWindow = (View) findViewById(R.id.small_window_layout);
        // The default is overwritten by every branch below: the drag background when off an edge,
        // otherwise the right or left edge background.
        int backgroundRes = R.drawable.assistant_bg_floating_icon_right;
        if (!isOnEdge()) {
            backgroundRes = R.drawable.assistant_bg_floating_icon_drag;
        } else {
            if (isOnRightEdge()) {
                backgroundRes = R.drawable.assistant_bg_floating_icon_right;
            } else {
                backgroundRes = R.drawable.assistant_bg_floating_icon_left;
            }
        }
        smallWindow.setBackgroundResource(backgroundRes);
        smallWindow.setPadding(0, 0, 0, 0);

        // The scanning flag must be set before updateIconState runs, because that method hides the
        // side content while a scan is in progress.
        CheckUpState state = CheckUpManager.getInstance(getContext()).getState();
        if (CheckUpState.Idle != state &&
                CheckUpState.ScanFail != state &&
                CheckUpState.ScanFinished != state) {
            scanning = true;
        } else {
            scanning = false;
        }

        updateIconState();
        Status status = StatusManager.getInstance(getContext()).getCurrentStatus();
        // The background level encodes the status: it is the status ordinal when content is shown
        // or a scan is drawn, and the ordinal plus the number of Status values otherwise. For
        // example, with three Status values, ordinal 1 gives level 1 in the first two branches and
        // level 4 in the last.
        if (smallWindow != null && smallWindow.getBackground() != null && status != null) {
            if ((switcherController != null) && (switcherController.isContentShown())) {
                smallWindow.getBackground().setLevel(status.ordinal());
                smallWindow.findViewById(R.id.scan_progress).setVisibility(View.GONE);
            } else if (scanning && isOnEdge() && isEnabled()) {
                smallWindow.getBackground().setLevel(status.ordinal());
                if (isOnRightEdge()) {
                    smallWindow.findViewById(R.id.left_scan_progress).setVisibility(View.GONE);
                    smallWindow.findViewById(R.id.right_scan_progress).setVisibility(View.VISIBLE);
                } else {
                    smallWindow.findViewById(R.id.left_scan_progress).setVisibility(View.VISIBLE);
                    smallWindow.findViewById(R.id.right_scan_progress).setVisibility(View.GONE);
                }
                smallWindow.findViewById(R.id.scan_progress).setVisibility(View.VISIBLE);
            } else {
                smallWindow.getBackground().setLevel(status.ordinal() + Status.values().length);
                smallWindow.findViewById(R.id.scan_progress).setVisibility(View.GONE);
            }
        }

        // The view named left is shown on the right edge, and the view named right on the left
        // edge.
        if (isOnRightEdge()) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            findViewById(R.id.right).setVisibility(View.GONE);
        } else {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            findViewById(R.id.left).setVisibility(View.GONE);
        }

        if (LogFacade.isLoggable("FloatingIcon2", Log.DEBUG)) {
            LogFacade.debug("FloatingIcon2", "New status = " + status);
        }

        // Asks for a new layout because the side content and the visible views may have changed
        // size.
        requestIconLayout();
    }

    /**
     * Declared above iconRefresher because field initializers run from top to bottom; placed below
     * it, a null runnable would be handed to the scheduler.
     */
    protected Runnable updateLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayout();
        }
    };

    // Coalesces layout refresh requests onto the UI thread
    private BaseFloatingIcon.UpdateScheduler iconRefresher = new BaseFloatingIcon.UpdateScheduler(UIThreadHandler.getHandler(), updateLayoutRunnable);

    /**
     * Inflates the layout into this view first, so the findViewById calls in the other methods
     * find their children.
     */
    public FloatingIcon(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.assistant_floating_icon, this);
        positionHelper = new FloatingIconPositionHelper(getContext());
    }

    /**
     * Shows the used-memory percentage, for example 63 as "63%".
     */
    private void updateMemoryText(TextView textview) {
        int memory = ProcessKiller.getInstance(getContext()).getUsedMemoryPercent();
        StringBuilder builder = new StringBuilder();
        builder.append(memory);
        builder.append("%");
        textview.setText(builder.toString());
    }

    /**
     * Pads the minutes to two digits but not the hours, so 2 hours and 5 minutes shows "2:05".
     */
    private void updateRemainTimeText(TextView textview, long hours, long minutes) {
        textview.setText(hours + ":" + ((minutes < 10) ? "0" + minutes : minutes));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences,
            String key) {
        // Only this key in the "assistant.cfg" preferences is handled; ShareSessionUtils receives
        // openBigWindow as the runnable to call.
        if ("last_safe_uri".equals(key)) {
            LogFacade.debug("Share_Trigger", "onSharedPreferenceChanged: " + key);
            ShareSessionUtils.handleLastShareUri(getContext(), new Runnable() {
                @Override
                public void run() {
                    openBigWindow();
                }
            });
        }
    }

    /**
     * Sends nothing when the sink is unavailable. The trigger field is set only for open and close
     * events, desired only for removal, and &cd11 only for the Safe, Risk and Reminding statuses.
     */
    private void reportEvent(String eventName, String action) {
        Context context = this.context;
        ReportSink sink = new ReportManagerDelegate(context);
        if (sink.isAvailable()) {
            Report report = ReportBuilder.createReport("event");
            report.putField("event", eventName);
            report.putField("category", "Widget");
            report.putField("action", action);
            report.putField("feature", "Convenience");
            if ("widget_open".equals(eventName)) {
                report.putField("trigger", getTriggerEvent());
            } else if ("widget_closed".equals(eventName)) {
                report.putField("trigger", "");
            } else if ("widget_removed".equals(eventName)) {
                report.putField("desired", "false");
            }
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            StatusManager.Status status = StatusManager.getInstance(context).getCurrentStatus();
            if (status == StatusManager.Status.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == StatusManager.Status.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == StatusManager.Status.Reminding) {
                report.putField("&cd11", "Orange");
            }

            sink.report(report);
        }
    }

    /**
     * Maps the view name held by FloatingViewManager to a trigger label; any name that matches
     * none of the four constants gives "Green".
     */
    private String getTriggerEvent() {
        String triggerEvent = "";

        String viewName = FloatingViewManager.getInstance(context).getViewName();

        if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
            triggerEvent = "Threat";
        } else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_AP)) {
            triggerEvent = "Notable";
        } else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
            triggerEvent = "Low Memory";
        } else if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_BO)) {
            triggerEvent = "Low Battery";
        } else {
            triggerEvent = "Green";
        }

        return triggerEvent;
    }

    /**
     * Saved values are read back by getOriginPosition when the icon is placed again.
     */
    @Override
    protected void onPositionChanged(int windowWidth, int leftA, int leftB) {
        if (positionHelper != null) {
            positionHelper.savePosition(windowWidth, leftA, leftB);
        }
    }

    /**
     * The background and the side content depend on the edge state, so a redraw is scheduled.
     */
    @Override
    protected void onEdgeStateChanged(boolean onEdge) {
        iconRefresher.schedule();
    }

    /**
     * The side arrows and scan bars depend on which edge the icon is on.
     */
    @Override
    protected void onEdgeSideChanged(boolean onLeftEdge) {
        iconRefresher.schedule();
    }

    /**
     * Every registration here except the drag listener is undone in onDestroy. The direct
     * updateLayout call at the end draws the icon at once instead of waiting for the first
     * callback.
     */
    @Override
    protected void onCreate() {
        super.onCreate();

        LogFacade.debug("FloatingIcon2", "onCreate...");

        StatusManager.getInstance(getContext()).addObserver(this);

        getContext().getSharedPreferences("assistant.cfg", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);

        ShareManager.getInstance(getContext()).addListener(this);

        // Registers for the same three types that onDestroy unregisters; keep both lists in step.
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(1, this);
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(4, this);
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(8, this);

        setDragListener(new FloatingIconDragListener(getContext(), this, this));

        CheckUpManager.getInstance(getContext()).addStateListener(this);
        updateLayout();
    }

    /**
     * Hides the icon at once, reports the removal at once, and tells the controller only after the
     * given delay; it returns true.
     */
    @Override
    public boolean onRemove(BaseFloatingIcon.Click onClick, long duration) {
        setVisibility(INVISIBLE);

        UIThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                FloatingIconController.getInstance(getContext()).onIconRemoved();
            }
            
        }, duration);
        reportEvent("widget_removed", "Widget Removed");
        return true;
    }

    /**
     * Returns null when there is no positionHelper; otherwise builds the point from the saved
     * position.
     */
    @Override
    protected Point getOriginPosition(int windowRight, int windowLeft, int windowWidth) {
        Point originPos = null;
        if (positionHelper != null) {
            int absoluteX = positionHelper.getAbsoluteX(windowRight, windowLeft);
            int absoluteY = positionHelper.getAbsoluteY(windowRight, windowWidth);
            originPos = new Point(absoluteX, absoluteY);
        }

        return originPos;
    }

    /**
     * Besides removing the listeners, it hides the side content and dismisses any popup still
     * open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogFacade.debug("FloatingIcon2", "onDestroy...");

        StatusMonitorManager.getInstance(getContext()).unRegisterStatusObserver(1, this);
        StatusMonitorManager.getInstance(getContext()).unRegisterStatusObserver(4, this);
        StatusMonitorManager.getInstance(getContext()).unRegisterStatusObserver(8, this);

        StatusManager.getInstance(getContext()).deleteObserver(this);

        getContext().getSharedPreferences("assistant.cfg", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        ShareManager.getInstance(getContext()).removeListener(this);

        CheckUpManager.getInstance(getContext()).removeStateListener(this);

        if (null != switcherController) {
            switcherController.hideContent();
        }

        if (bigWindow != null) {
            bigWindow.dismiss();
        }
    }

    @Override
    public void onDismiss(int appLabelStringResId) {
        super.onDismiss(appLabelStringResId);

        // The popup is closed together with the icon's own dismiss handling.
        if (bigWindow != null) {
            bigWindow.dismiss();
        }
    }

    private void refreshIcon() {
        iconRefresher.schedule();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, so repeated calls schedule no extra redraws; openPopupWindow
        // disables the icon and onDetach enables it again.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
            refreshIcon();
        }
    }

    /**
     * The side text is shown only in three cases: Safe with memory features on; Reminding with
     * neither notable apps nor battery reminding and memory features on; or battery Reminding with
     * a remaining time between one minute and ten hours and battery features on. The icon must
     * also be on an edge, enabled and not scanning.
     */
    private void updateIconState() {
        if (null == switcherController) {
            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
            switcherController = new IconContentSwitcher(switcher);
        }

        TextView textview = (TextView) findViewById(R.id.content);
        Status status = StatusManager.getInstance(getContext()).getCurrentStatus();
        Status statusNotable = StatusManager.getInstance(getContext()).getStatusForUri("notable_app");
        Status batteryStatus = StatusManager.getInstance(getContext()).getStatusForUri("battery_optimize");
        boolean isBOEnabled = false;
        boolean isMemEnabled = true;
        // Without a context, the battery feature counts as off and memory as on.
        if (null != getContext()) {
            FeatureGroup bo = new FeatureGroup(getContext(), getContext().getString(R.string.feature_bo));
            isBOEnabled = bo.anyFeatureEnabled();
            FeatureGroup mc = new FeatureGroup(getContext(), getContext().getString(R.string.feature_mc));
            isMemEnabled = mc.anyFeatureEnabled();
        }

        long remainTime = BatteryRemainTime.getInstance(getContext()).getRemainTime();
        // Splits milliseconds into hours and leftover minutes; 9,000,000 ms gives hours 2 and
        // minutes 30, shown as "2:30".
        long hours = remainTime / DateUtils.HOUR_IN_MILLIS;
        long minutes = (remainTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;

        if (LogFacade.isLoggable("FloatingIcon2", Log.DEBUG)) {
            LogFacade.debug("FloatingIcon2", "the battery status is " + batteryStatus);
            LogFacade.debug("FloatingIcon2", "the notable status is " + statusNotable);
            LogFacade.debug("FloatingIcon2", "the status is " + status);
            LogFacade.debug("FloatingIcon2", "the remain time is " + remainTime);
        }

        if ((status == Status.Safe && isMemEnabled)
                || (status == Status.Reminding && statusNotable != Status.Reminding
                        && batteryStatus != Status.Reminding && isMemEnabled)
                || (status == Status.Reminding && batteryStatus == Status.Reminding
                        && remainTime > 0
                        && (hours < 10)
                        && (hours > 0 || minutes > 0) 
                        && isBOEnabled)) {
            if (isOnEdge() && isEnabled() && !scanning) {
                if (null != switcherController) {
                    switcherController.showContent();
                }

                // The battery case is tested first, so a battery reminder takes the text over the
                // memory percentage. Example: 3 minutes left gives hours 0 and minutes 3, and
                // "0:03" is shown. 30 seconds left gives 0 and 0, so the memory text is used.
                if (status == Status.Reminding
                        && batteryStatus == Status.Reminding
                        && (hours < 10)
                        && (hours > 0 || minutes > 0) 
                        && isBOEnabled) {
                    updateRemainTimeText(textview, hours, minutes);
                } else {
                    updateMemoryText(textview);
                }
            } else {
                if (null != switcherController) {
                    switcherController.hideContent();
                }
            }
        } else {
            if (null != switcherController) {
                switcherController.hideContent();
            }
        }
    }

    /**
     * StatusManager notifications only schedule a redraw.
     */
    @Override
    public void update(Observable observable, Object data) {
        iconRefresher.schedule();
    }

    /**
     * Any of the three registered monitor types only schedules a redraw.
     */
    @Override
    public void onStatusChanged(int type) {
        iconRefresher.schedule();
    }

    @Override
    protected void onIconClicked() {
        // The view name is refreshed first, so the trigger that reportEvent reads in
        // openPopupWindow matches this tap.
        FloatingViewManager.getInstance(context).updateViewName();
        openPopupWindow();
    }

    /**
     * Disabling the icon schedules a redraw that hides the side content. The small window is
     * hidden while the popup is open, and the popup's animation style follows the edge. The screen
     * location is only logged.
     */
    public void openPopupWindow() {
        setEnabled(false);
        findViewById(R.id.small_window_layout).setVisibility(GONE);
        int[] locations = new int[2];
        this.getLocationOnScreen(locations);

        Intent intent = new Intent();
        
        reportEvent("widget_open", "Widget Opened");

        intent.putExtra("IS_ON_RIGHT_EDGE", isOnRightEdge());
        if (LogFacade.isLoggable("FloatingIcon2", Log.DEBUG)) {
            LogFacade.debug("FloatingIcon2", "the location x is " + locations[0]);
            LogFacade.debug("FloatingIcon2", "the location y is " + locations[1]);
        }

        if (isOnRightEdge()) {
            bigWindow = new AssistantPopupWindow(getContext(), this, R.style.AssistantAnimationPopFromEnd);
        } else {
            bigWindow = new AssistantPopupWindow(getContext(), this, R.style.AssistantAnimationPopFromStart);
        }
        // Captures this exact popup so its callback can tell whether it is still the current one.
        final AssistantPopupWindow popup = bigWindow;

        bigWindow.setCallback(new PopupLifecycleListener() {

            @Override
            public void onDetach() {
                // Ignores the detach of a popup that is no longer the current one.
                if (bigWindow != null && bigWindow == popup) {
                    reportEvent("widget_closed", "Widget Closed");
                    // The controller is told the popup closed only when that popup reports it was
                    // ready.
                    if (bigWindow.isReady()) {
                        FloatingIconController.getInstance(getContext()).onPopupClosed();
                    }

                    setEnabled(true);
                    showSmallWindow();
                    bigWindow = null;
                }
            }

            @Override
            public void onAttach() {
               
            }
        });

        
        bigWindow.start(intent);
    }

    private void showSmallWindow() {
        View view = findViewById(R.id.small_window_layout);
        view.setVisibility(VISIBLE);
    }

    /**
     * With no popup open, it sets the share view name and opens one. If the open popup already
     * shows the share view, it does nothing. Otherwise it dismisses that popup and opens a new one
     * with the share view.
     */
    private void openBigWindow() {
        if (bigWindow != null) {
            LogFacade.debug("Share_Trigger", "openBigWindow 2");

            if (DetailsWindowManagerImpl.VIEW_NAME_SHARE.equals(
                    DetailsWindowManagerImpl.getInstance(context).getViewName())) {
                LogFacade.debug("Share_Trigger", "openBigWindow 3");
            } else {
                LogFacade.debug("Share_Trigger", "openBigWindow 4");
                bigWindow.dismiss();

                LogFacade.debug("Share_Trigger", "openBigWindow 6");

                FloatingViewManager.getInstance(context).updateViewName(
                        DetailsWindowManagerImpl.VIEW_NAME_SHARE);
                openPopupWindow();
            }
        } else {

            LogFacade.debug("Share_Trigger", "openBigWindow 5");

            FloatingViewManager.getInstance(context).updateViewName(
                    DetailsWindowManagerImpl.VIEW_NAME_SHARE);
            openPopupWindow();
        }
    }

    @Override
    public void onTrigger(String triggerEvent) {
        LogFacade.debug("Share_Trigger", "onTrigger in FloatingIcon: " + triggerEvent);

        ShareSessionUtils.handleLastShareUri(getContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        openBigWindow();
                    }
                });
    }
}
