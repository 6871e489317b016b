/*
 * A singleton that decides two separate states: whether the status monitors run ("enabled") and
 * whether the floating window is shown ("visible"). It listens to the "assistant.cfg" storage, the
 * StatusManager observable and the default shared preferences, and each change recomputes one or
 * both states on a background thread. refresh sets enabled from the assistant flag and the
 * float-window preference. updateVisibility combines those with the widget-removed flag, the
 * current status, feature support and device status. setEnabled and setVisible act only when the
 * value changes, starting or stopping the monitors or the window.
 */
package com.zenrivio.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.assistant.ui.FloatingWindowManager;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.InitScanManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

public class AssistantManager implements SharedPreferences.OnSharedPreferenceChangeListener, Storage.Listener, Observer {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AssistantManager instance = null;

    private Context context;
    /**
     * Each of these two cached states has its own lock, so a monitor transition and a window
     * transition do not wait for each other.
     */
    private boolean enabled = false;
    private Object enabledLock = new Object();
    private boolean visible = false;
    private Object visibleLock = new Object();

    public static AssistantManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AssistantManager.class) {
                if (instance == null) {
                    instance = new AssistantManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The constructor registers this object with three sources; the singleton keeps itself
     * reachable, so the weakly held preference listener stays alive.
     */
    private AssistantManager(Context context) {
        this.context = context.getApplicationContext();
        StorageManagerDelegate manager = new StorageManagerDelegate(this.context);
        StorageItem item = manager.getItem("assistant.cfg");
        if (item instanceof Storage) {
            ((Storage)item).addListener(this);
        }
        StatusManager.getInstance(context).addObserver(this);
        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    public static void setFloatWindowEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so the onSharedPreferenceChanged handler below can read the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("assistant_pref_enable_float_window_key", enabled).commit();
    }

    private void setEnabled(boolean newEnabled) {
        synchronized (enabledLock) {
            // Calls with an unchanged value do nothing. The start or stop runs inside the lock
            // before the flag flips, so two threads cannot start the monitors twice.
            if (enabled != newEnabled) {
                if (newEnabled) {
                    startMonitoring();
                } else {
                    stopMonitoring();
                }
                enabled = newEnabled;
                if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
                    LogFacade.debug("AssistantManager", "enabled = " + enabled);
                }
            }
        }
    }

    private void setVisible(boolean newVisible) {
        synchronized (visibleLock) {
            if (visible != newVisible) {
                if (newVisible) {
                    showFloatingWindow();
                } else {
                    hideFloatingWindow();
                }
                visible = newVisible;
                if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
                    LogFacade.debug("AssistantManager", "isVisible = " + visible);
                }
            }
        }
    }

    private void showFloatingWindow() {
        FloatingWindowManager.getInstance(this.context).start();
    }

    private void hideFloatingWindow() {
        FloatingWindowManager.getInstance(this.context).stop();
    }

    private void startMonitoring() {
        startStatusMonitors();
    }

    private void stopMonitoring() {
        stopStatusMonitors();
        // After the monitors are disabled, their manager and the process killer and check-up
        // singletons are released.
        StatusMonitorManager.release();
        ProcessKiller.release();
        CheckUpManager.release();
    }

    private void startStatusMonitors() {
        // The same mask, 127, is passed to removeMonitors in stopStatusMonitors, so the set added
        // here is the set removed there.
        StatusMonitorManager.getInstance(this.context).addMonitors(127);
        StatusMonitorManager.getInstance(this.context).enableMonitors();
    }

    private void stopStatusMonitors() {
        StatusMonitorManager.getInstance(this.context).disableMonitors();
        StatusMonitorManager.getInstance(this.context).removeMonitors(127);
    }

    private boolean isSettingsEnabled() {
        boolean settingsEnabled = PreferenceManager.getDefaultSharedPreferences(this.context)
                .getBoolean("assistant_pref_enable_float_window_key", true);
        if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
            LogFacade.debug("AssistantManager", "settingsEnabled = " + settingsEnabled);
        }
        return settingsEnabled;
    }

    private boolean isWidgetRemoved() {
        boolean removed = AssistantStorage.getBoolean(this.context,
                "float_window_removed", false);
        if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
            LogFacade.debug("AssistantManager", "removed = " + removed);
        }
        return removed;
    }

    private boolean shouldShowStatus() {
        StatusManager.Status status = StatusManager.getInstance(this.context).getCurrentStatus();
        // The window is hidden for the Info and Unknown statuses; any other status allows it.
        boolean shouldShow = (StatusManager.Status.Info != status) && (StatusManager.Status.Unknown != status);
        if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
            LogFacade.debug("AssistantManager", "status = " + status);
            LogFacade.debug("AssistantManager", "shouldShow = " + shouldShow);
        }
        return shouldShow;
    }

    public void refresh() {
        setEnabled(isAssistantEnabled() && isSettingsEnabled());
    }

    @Override
    public void onChanged(Storage storage, final String key) {
        // Work runs on a background thread. A change to "float_window_removed" is written back,
        // negated, into the float-window preference. That triggers onSharedPreferenceChanged,
        // which in turn refreshes and, when the preference is now false, sends the widget-disabled
        // report.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if ("enable_assistant".equals(key)) {
                    refresh();
                    updateVisibility();
                } else if ("float_window_removed".equals(key)) {
                    AssistantManager.setFloatWindowEnabled(context, !isWidgetRemoved());
                    updateVisibility();
                }
            }
        });
    }

    public void updateVisibility() {
        // All six conditions must hold. Even with the assistant enabled, the widget present, a
        // status to show and features supported, a device status of ok keeps the window hidden.
        setVisible(isAssistantEnabled() && isSettingsEnabled() &&
                !isWidgetRemoved() && shouldShowStatus() && areFeaturesSupported() &&
                !StateManager.getInstance(this.context).isDeviceStatusOk());
    }

    public boolean isAssistantEnabled() {
        // FeatureGroup is built from a pipe-separated feature list. The assistant counts as
        // enabled when any feature in the group is enabled and the "enable_assistant" flag, which
        // defaults to true, is set.
        FeatureGroup featuresUriWidget = new FeatureGroup(this.context, "vsm|aa|sc|mc|bo");
        boolean assistantEnabled = AssistantStorage.getBoolean(this.context,
                "enable_assistant", true);
        if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
            LogFacade.debug("AssistantManager", "\n featuresUriWidget.isEnable() = "
                    + featuresUriWidget.anyFeatureEnabled() + "\n assistantEnabled = " + assistantEnabled);
        }
        return featuresUriWidget.anyFeatureEnabled() && assistantEnabled;
    }

    /**
     * Same as isAssistantEnabled, except that it asks whether any feature is visible rather than
     * enabled.
     */
    public boolean isWidgetFeatureAvailable() {
        FeatureGroup featuresUriWidget = new FeatureGroup(this.context, "vsm|aa|sc|mc|bo");
        boolean assistantEnabled = AssistantStorage.getBoolean(this.context,
                "enable_assistant", true);
        if (LogFacade.isLoggable("AssistantManager", Log.DEBUG)) {
            LogFacade.debug("AssistantManager", "\n featuresUriWidget = "
                    + featuresUriWidget.anyFeatureVisible() + "\n assistantEnabled = " + assistantEnabled);
        }
        return featuresUriWidget.anyFeatureVisible() && assistantEnabled;
    }

    public boolean isFeatureActive(){
        FeatureGroup featuresUriWidget= new FeatureGroup(this.context, "vsm|aa|sc|mc|bo");
        return featuresUriWidget.allFeaturesPremium();
    }

    public boolean areFeaturesSupported() {
        FeatureGroup aa = new FeatureGroup(this.context, this.context.getString(ResourceIds.string.feature_aa));
        FeatureGroup vsm = new FeatureGroup(this.context, this.context.getString(ResourceIds.string.feature_vsm));
        int scanFlag = InitScanManager.getInstance(this.context).getScanFlag();
        int scanState = AppPrivacyManager.getInstance(this.context).getScanState();

        // A feature group that is not enabled never blocks the window. When aa is enabled and the
        // scan state is 1, aaSupported is false and updateVisibility hides the window.
        boolean aaSupported = !aa.anyFeatureEnabled() || 2 == scanState;
        boolean vsmSupported = !vsm.anyFeatureEnabled() || scanFlag == 3;

        return aaSupported && vsmSupported;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Turning the preference on clears the widget-removed flag. Turning it off sends a
                // "settings_widget_disabled" report, but only if a report sink is available. Both
                // branches then recompute enabled and visible.
                if ("assistant_pref_enable_float_window_key".equals(key)) {
                    if (preferences.getBoolean(key, false)) {
                        AssistantStorage.setBoolean(context, "float_window_removed", false);
                    } else {
                        ReportSink reportSink = new ReportManagerDelegate(context);
                        if (reportSink.isAvailable()) {
                            Report report = ReportBuilder.createReport("event");
                            report.putField("event", "settings_widget_disabled");
                            report.putField("category", "Settings");
                            report.putField("action", "Widget Disabled");
                            report.putField("feature", "General");
                            report.putField("screen", "Settings - Widget");
                            report.putField("interactive", String.valueOf(true));
                            report.putField("desired", String.valueOf(false));
                            report.putField("userInitiated", String.valueOf(true));
                            reportSink.report(report);
                        }
                    }
                    refresh();
                    updateVisibility();
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object state) {
        updateVisibility();
    }
}
