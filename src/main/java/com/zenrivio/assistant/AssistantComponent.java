/*
 * Connects the assistant to application events. start subscribes to junk-filou state changes and
 * to the "QuaveVexAppConfig" shared preferences, then refreshes AssistantManager. onStateChanged
 * refreshes again and pushes three share thresholds from assistant storage into ShareManager.
 * DeviceStatusListener handles changes to the "DEVICE_STATUS" key on a background thread: it
 * updates the floating window's visibility and enables or disables the launcher delegate activity.
 */
package com.zenrivio.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.component.ComponentAction;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.StateManager;

public class AssistantComponent implements ComponentAction,
    JunkFilouListener {
    private Context context;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be garbage-collected and stop receiving callbacks.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
        null;

    public AssistantComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
    }

    private void refreshAssistant() {
        AssistantManager.getInstance(this.context).refresh();
        AssistantManager.getInstance(this.context).updateVisibility();
    }

    private final void registerSettingsListener() {
        // The listener is created once and reused, so calling start again registers the same
        // object.
        if (settingsListener == null) {
            settingsListener = new DeviceStatusListener(context);
        }

        SharedPreferences preferences = this.context.getSharedPreferences(
            "QuaveVexAppConfig", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(settingsListener);
    }

    @Override
    public void start() {
        new JunkFilouDelegate(this.context).addListener(this);
        registerSettingsListener();
        refreshAssistant();
    }

    @Override
    public void reloadConfig() {
        StorageManagerDelegate manager =
            new StorageManagerDelegate(this.context);
        // Only an item that is a Storage is cleared; any other item type, or no item at all, is
        // left alone.
        StorageItem item = manager.getItem("assistant.cfg");
        if (item instanceof Storage) {
            ((Storage)item).clear();
        }
    }

    @Override
    public void onStateChanged() {
        refreshAssistant();

        // When the stored values are missing, the thresholds default to 10 for memory share, 3 for
        // scan share and 10 for the extend share.
        ShareManager.getInstance(context).setThreshold("widget_memory_share",
            AssistantStorage.getInt(context,
            "widget_share_memory_threshold", 10));
        ShareManager.getInstance(context).setThreshold("widget_scan_share",
            AssistantStorage.getInt(context,
            "widget_scan_threshold", 3));
        ShareManager.getInstance(context).setThreshold(
            "widget_bo_extend_share",
            AssistantStorage.getInt(context,
            "widget_bo_extend_threshold", 10));
    }

    private static class DeviceStatusListener implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        private Context context;

        public DeviceStatusListener(Context context) {
            this.context = context.getApplicationContext();
        }

        private void updateFloatingWindowVisibility() {
            if (LogFacade.isLoggable("DeviceStatusMonitor", Log.DEBUG)) {
                LogFacade.debug("DeviceStatusMonitor",
                    "Device status changed, updateFloatingWindowVisibility");
            }
            AssistantManager.getInstance(this.context).updateVisibility();
        }

        private void updateLauncherIconVisibility() {
            if (LogFacade.isLoggable("DeviceStatusMonitor", Log.DEBUG)) {
                LogFacade.debug("DeviceStatusMonitor",
                    "Device status changed, updateLauncherIconVisibility");
            }

            PackageManager manager = this.context.getPackageManager();
            if (manager == null) {
                return;
            }

            // The resolved name only decides whether to continue; the component that is toggled is
            // always the fixed LauncherDelegateActivity.
            String className = getLauncherActivityName();
            if (TextUtils.isEmpty(className)) {
                return;
            }

            StateManager state = StateManager.getInstance(context);
            // When the device status is ok, the launcher delegate is disabled; otherwise it is
            // enabled. DONT_KILL_APP keeps the process running through the change.
            int newState = state.isDeviceStatusOk() ?
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            ComponentName component = new ComponentName(context,
                "com.zenrivio.app.LauncherDelegateActivity");
            manager.setComponentEnabledSetting(component, newState,
                PackageManager.DONT_KILL_APP);
        }

        private final String getLauncherActivityName() {
            // This name is returned when no MAIN/LAUNCHER activity in this package resolves.
            String launcherActivityName = "com.zenrivio.app.LauncherDelegateActivity";

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setPackage(context.getPackageName());

            PackageManager packageManager = context.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                launcherActivityName = resolveInfo.activityInfo.name;
            }

            return launcherActivityName;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences,
                String key) {
            // Only the "DEVICE_STATUS" key is acted on, and only when device status is supported.
            // The work moves to a background thread because preference callbacks arrive on the
            // main thread.
            if (StateManager.getInstance(context).isDeviceStatusSupported() &&
                    "DEVICE_STATUS".equals(key)) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateFloatingWindowVisibility();
                        updateLauncherIconVisibility();
                    }
                });
            }
        }
    }
}
