/*
 * Keeps one process-wide helper that tracks whether this app's accessibility service is enabled
 * and relays its events to interested listeners. On construction it registers one inner listener
 * with MMSAccessibilityService, which forwards every event and status change to this helper's own
 * listener list. isEnabled reads the secure settings and searches the colon-separated list of
 * enabled services for this app's service id. setEnabled returns early when the state already
 * matches; otherwise it writes the settings itself when enabling with permission, and opens the
 * system Accessibility settings screen when disabling or when that write did not succeed.
 */
package com.zenrivio.monitor;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.zenrivio.monitor.MMSAccessibilityService.AccessibilityListener;

public final class AccessibilityStateHelper {
    /*
     * The logging tag
     */
    static private final String logTag = AccessibilityStateHelper.class.getName();

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built helper.
     */
    private static volatile AccessibilityStateHelper instance = null;

    private final SnapshotList<AccessibilityListener> listeners = new SnapshotList<AccessibilityListener>();
    private Context context;

    /**
     * Reused by every isEnabled call; setString resets it to a new settings value each time.
     */
    private TextUtils.SimpleStringSplitter splitter;
    /**
     * Has the form "<package name>/com.zenrivio.monitor.MMSAccessibilityService", the same form
     * used by entries in the enabled services setting.
     */
    private String serviceId;

    private AccessibilityListener serviceListener;

    private AccessibilityStateHelper(Context context) {
        // The application context is kept because this singleton lives as long as the process and
        // would otherwise hold on to the caller's activity or service.
        this.context = context.getApplicationContext();
        this.splitter = new TextUtils.SimpleStringSplitter(':');

        StringBuilder builder = new StringBuilder();
        builder.append(this.context.getPackageName()).append("/").append(
                MMSAccessibilityService.class.getName());
        this.serviceId = builder.toString();

        this.serviceListener = new AccessibilityListener() {
            @Override
            public void onEvent2(AccessibilityEvent event) {
                dispatchEvent(event);
            }

            public void onServiceStatusChanged(boolean on) {
                if (LogFacade.isLoggable(logTag, 3)) {
                    LogFacade.debug(logTag, "onAccessibilityServiceStatusChanged: " + on);
                }
                dispatchStatus(on);
            }
        };

        // The registration is never removed, so the service keeps feeding this helper for the life
        // of the process.
        MMSAccessibilityService.addListener(this.serviceListener);
    }

    public static AccessibilityStateHelper getInstance(Context context) {
        // A null context yields null, so callers must check the result before use.
        if (context == null) {
            return null;
        }

        // Only the first context passed in builds the helper; later contexts are ignored.
        if (instance == null) {
            synchronized (AccessibilityStateHelper.class) {
                if (instance == null) {
                    instance = new AccessibilityStateHelper(context);
                }
            }
        }

        return instance;
    }

    private void dispatchEvent(final AccessibilityEvent event) {
        /* Ignore if no listeners. */
        if (this.listeners.size() > 0) {
            for (final AccessibilityListener listener : this.listeners.getSnapshot())
                listener.onEvent2(event);
        }
    }

    private void dispatchStatus(boolean on) {
        /* Ignore if no listeners. */
        if (this.listeners.size() > 0) {
            for (final AccessibilityListener listener : this.listeners.getSnapshot()) {
                listener.onServiceStatusChanged(on);
            }
        }
    }

    /**
     * A listener already present is not added again, so repeated setEnabled calls with the same
     * listener do not cause duplicate callbacks.
     */
    public void addListener(final AccessibilityListener listener) {
        if (!this.listeners.contains(listener)) {
            /* (re)Add the event listener. */
            this.listeners.add(listener);
        }
    }

    /**
     * The listener is registered even when the state already matches and nothing else happens.
     */
    public void setEnabled(boolean enabled, final AccessibilityListener listener) {
        if (listener != null) {
            /* Add this event listener. */
            addListener(listener);
        }

        /* Check current status to avoid the same state. */
        if (this.isEnabled() != enabled) {
            boolean success = false;

            // Settings are written only when enabling with write permission; disabling always
            // takes the settings-screen path.
            if (MonitorUtils.canWriteSecureSettings(context) && enabled) {
                try {
                    Settings.Secure.putInt(context
                            .getContentResolver(), "accessibility_enabled", 1);
                    // This replaces the whole enabled-services value with only this app's service
                    // id.
                    Settings.Secure.putString(context.getContentResolver(),
                            "enabled_accessibility_services", serviceId);
                    Settings.Secure.putInt(context.getContentResolver(),
                            "accessibility_enabled", 1);

                    // Set before the debug read, so a failure while logging still counts as
                    // success.
                    success = true;
                    try {
                        if (LogFacade.isLoggable(logTag, 3)) {
                            LogFacade.debug(logTag, "Enabled Accessibility Services: "
                                    + Settings.Secure.getString(context
                                    .getContentResolver(),

                                    "enabled_accessibility_services"));
                        }
                    } catch (Exception e) {
                        // Fail silently.
                    }

                } catch (Exception e) {
                    // Fail silently.
                }
            }

            // Reached when disabling, when the permission is missing, or when a settings write
            // threw.
            if (!enabled || !success) {
                /* Fall back to requiring the user to do this... */
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                /*
                 * Start this non-necessarily explicit Intent. This is done to display the setting page.
                 */
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity.
                context.startActivity(intent);
            }
        }
    }

    /**
     * True only when the master flag is 1 and an entry matches serviceId ignoring case; for
     * example "a/b.C:" followed by serviceId splits into two entries, and the second one matches.
     */
    public boolean isEnabled() {
        int accessibilityEnabled = 0;
        boolean accessibilityFound = false;
        String settingValue;

        accessibilityEnabled = Settings.Secure.getInt(context
                .getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);

        settingValue = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (LogFacade.isLoggable(logTag, 3)) {
            LogFacade.debug(logTag, "Accessibility state = " + accessibilityEnabled
                    + ", Enabled Services = " + settingValue);
        }

        if (accessibilityEnabled == 1) {
            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    if (accessibilityService.equalsIgnoreCase(serviceId)) {
                        accessibilityFound = true;

                        if (LogFacade.isLoggable(logTag, 3)) {
                            LogFacade.debug(logTag, serviceId + " is Enabled");
                        }
                        break;
                    }
                }
            }
        }
        return accessibilityFound;
    }
    /**
     * Removing a listener that was never added has no effect here beyond what SnapshotList.remove
     * does.
     */
    public void removeListener(final AccessibilityListener listener) {
        /* Remove the event listener. */
        this.listeners.remove(listener);
    }
}
