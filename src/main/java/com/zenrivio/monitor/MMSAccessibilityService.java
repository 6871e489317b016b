package com.zenrivio.monitor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;

/*
 * This is a minimal implementation of an Accessibility Service.
 */

public class MMSAccessibilityService extends AccessibilityService {
    /* The logging tag*/
    private static final String logTag = MMSAccessibilityService.class.getName();
    /**
     * List of accessibility listeners.
     */
    private static final SnapshotList<AccessibilityListener> listeners = new SnapshotList<AccessibilityListener>(1);
    /**
     * Assigned only in onCreate, and only before Lollipop; it stays null on other versions.
     */
    private AccessibilityManager accessibilityManager;

    /*This is the accessibility services status change listener*/
    private AccessibilityManager.AccessibilityStateChangeListener stateChangeListener = null;

    /**
     * onEvent2 receives a copy that is recycled as soon as dispatch returns, so listeners must not
     * keep the event past the callback.
     */
    public interface AccessibilityListener {
        public void onEvent2(final AccessibilityEvent event);

        public void onServiceStatusChanged(boolean on);
    }

    /**
     * Dispatches an event to any listeners registered.
     * <p/>
     * The dispatch is synchronized so that listeners are notified in sequence.
     *
     * @param event
     *            The event to dispatch.
     */
    @TargetApi(14)
    private synchronized void dispatchEvent(final AccessibilityEvent event) {
        /* Ignore if no listeners. */
        if (listeners.size() > 0) {
            /* Need to create a new copy of the event. */
            final AccessibilityEvent workingEvent = AccessibilityEvent.obtain(event);
            {
                // All listeners share one copy, in registration order, while the service lock is
                // held.
                for (final AccessibilityListener listener : listeners.getSnapshot())
                    listener.onEvent2(workingEvent);
            }
            /* Recycle the event. */
            workingEvent.recycle();
        }
    }

    /* (re)Add the event listener. */
    protected static void addListener(final AccessibilityListener listener) {
        // The list is static, so a listener outlives any one service instance and can register
        // before the service starts. Registering the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Synchronized on the service like dispatchEvent, so within one service instance status and
     * event callbacks never interleave.
     */
    private synchronized void dispatchStatusChanged(boolean on) {
        if (listeners.size() > 0) {
            for (final AccessibilityListener listener : listeners.getSnapshot()) {
                listener.onServiceStatusChanged(on);
            }
        }
    }

    /**
     * From API 16 the info declared for the service is the starting point; below that a blank one
     * is built. Flags, event types, feedback and timeout are overwritten either way.
     */
    @TargetApi(18)
    private void configureServiceInfo() {
        final AccessibilityServiceInfo accessibilityServiceInfo;
        // AccessibilityServiceInfo exists from Ice Cream Sandwich (Version 14). However, flag
        // FLAG_REPORT_VIEW_IDS is only for JB MR2 (Version 18).
        if (Build.VERSION.SDK_INT >= 16) {
            accessibilityServiceInfo = getServiceInfo();
        } else {
            accessibilityServiceInfo = new AccessibilityServiceInfo();
        }
        /* Only receive specific events. */
        accessibilityServiceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;

        // Only window state, text and text selection changes reach onAccessibilityEvent.
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
        /* Set which types of feedback to generate from the captured events.  In this case it's a generic feedback type. */
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        /* Set how frequent the notifications are. */
        accessibilityServiceInfo.notificationTimeout = 10;
        /* Set this info. */
        setServiceInfo(accessibilityServiceInfo);
    }

    /**
     * Unregisters the state listener only in the same version range where onCreate registered it.
     */
    @TargetApi(14)
    @Override
    protected void finalize() {
        if (Build.VERSION.SDK_INT >= 14 && AppMonitorPolicy.isPreLollipop()) {
            if (accessibilityManager != null) {
                accessibilityManager.removeAccessibilityStateChangeListener(stateChangeListener);
            }
            stateChangeListener = null;
        }
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /*
     * Handle the accessibility event.
     */

    @TargetApi(14)
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, //
                    "onAccessibilityEvent(" + Integer.toHexString(event.getEventType()) + ", " + //
                            event.getPackageName() + ", " + //
                            event.getClassName() + ") event Source = " + //
                            event.getSource()
            );
        }
        dispatchEvent(event);
    }

    @Override
    @TargetApi(14)
    public void onCreate() {
        super.onCreate();
        LogFacade.debug(logTag, "Accessibility service is onCreate");
        // Before Lollipop, status comes from the system state listener. From Lollipop on,
        // onServiceConnected and onUnbind report it instead.
        if (Build.VERSION.SDK_INT >= 14 && AppMonitorPolicy.isPreLollipop()) {
            stateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean on) {
                    if (LogFacade.isLoggable(logTag, 3)) {
                        LogFacade.debug(logTag, "onAccessibilityStateChanged. Switch on: " + on);
                    }
                    dispatchStatusChanged(on);
                    // The listener removes itself at the first switch-off, so a later switch-on is
                    // reported again only after onCreate runs.
                    if (!on && accessibilityManager != null && stateChangeListener != null) {
                        accessibilityManager.removeAccessibilityStateChangeListener(stateChangeListener);
                        stateChangeListener = null;
                    }
                }
            };
            accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addAccessibilityStateChangeListener(stateChangeListener);
        }
    }

    /*
     * Handle interrupt request.
     */

    @Override
    public void onInterrupt() {
        LogFacade.debug(logTag, "onInterrupt()");
    }

    /*
     * Handle the service being connected.
     */

    @Override
    protected void onServiceConnected() {
        LogFacade.debug(logTag, "Accessibility service is connected");
        AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(getApplicationContext()).getPolicy();
        // When running tasks are available, the declared service info is left as it is.
        if (policy != AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_TASKS) {
            configureServiceInfo();
        }
        if (!AppMonitorPolicy.isPreLollipop()) {
            dispatchStatusChanged(true);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        LogFacade.debug(logTag, "Accessibility service is unbind");
        if (!AppMonitorPolicy.isPreLollipop()) {
            dispatchStatusChanged(false);
        }
        // Returning false means onRebind is not called on a later bind.
        return false;
    }
}
