/*
 * Shows the notification count as a badge on this app's launcher icon, and hides or shows
 * notifications when the device status changes. start loads the notification store and looks up
 * the package's launcher activity. If the badge capability is supported, it also listens to the
 * "global.misc" settings and posts a badge update. Every trigger (settings change, junkfilou state
 * change, notification store change) goes through scheduleUpdate, so a burst of triggers becomes
 * one run on the background handler. run subscribes to or unsubscribes from the junkfilou and
 * store sources depending on the badge setting.
 */
package com.zenrivio.notificationtray;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageManagerDelegate;
import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.component.ComponentAction;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

public class NotificationComponent implements Storage.Listener, ComponentAction, 
JunkFilouListener, Runnable, Observer
{
    private final Context appContext;
    /**
     * Background handler on which run executes.
     */
    private final Handler handler;
    /**
     * Class name of the launcher activity, set by start and used as the badge target.
     */
    private String launcherActivity = null;
    private boolean badgeVisible = false;
    /**
     * Whether this component is registered with JunkFilouDelegate and NotificationStore; keeps
     * startObserving and stopObserving from adding or removing twice.
     */
    private boolean observing = false;
    
    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; without this
     * reference the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;
    
    public NotificationComponent(Context context, AttributeSet attrs) 
    {
        this.appContext = context.getApplicationContext();
        this.handler = BackgroundExecutor.getHandler();
    }

    
    /**
     * Determine if badges are enabled or disabled in the settings
     */
    public static final boolean isBadgeEnabled(Context context)
    {
        // A missing key counts as enabled (default true), while a missing or non-Storage item
        // counts as disabled.
        StorageItem item = new StorageManagerDelegate(context).getItem("global.misc");
        if (null != item && item instanceof Storage)
            return ((Storage)item).getBoolean("ntf_badge", true);
        return false;
    }
    
    private final void scheduleUpdate()
    {
        // Removing any pending post first means several triggers before run starts produce a
        // single run.
        this.handler.removeCallbacks(this);
        this.handler.post(this);
    }
    
    private final void startObserving()
    {
        if (!observing)
        {
            observing = true;
            // A new delegate is created each time; add and remove are matched by this component
            // being the listener.
            JunkFilouDelegate jnk = new JunkFilouDelegate(this.appContext);
            jnk.addListener(this);
            NotificationStore ns = NotificationStore.getInstance(this.appContext);
            ns.addObserver(this);
        }
    }
    
    
    private final void stopObserving()
    {
        if (observing)
        {
            observing = false;
            JunkFilouDelegate jnk = new JunkFilouDelegate(this.appContext);
            jnk.removeListener(this);
            NotificationStore ns = NotificationStore.getInstance(this.appContext);
            ns.deleteObserver(this);
        }
    }
    
    private final String findLauncherActivity()
    {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Limiting the query to this package finds only its own launcher entry; null if the
        // package has none.
        mainIntent.setPackage(this.appContext.getPackageName());
        final ResolveInfo resolvinfo = this.appContext.getPackageManager().resolveActivity(mainIntent, 0);
        if (null != resolvinfo)
        {
            return resolvinfo.activityInfo.name;
        }
        else
        {
            return null;
        }
    }
    
    
    private final void registerPrefListener()
    {
        // One listener instance is reused, so repeated start calls register the same object.
        if(this.prefListener == null)
        {
            this.prefListener = new DeviceStatusListener(this.appContext);
        }
        this.appContext.getSharedPreferences("QuaveVexAppConfig",0).
                                        registerOnSharedPreferenceChangeListener(this.prefListener);
    }
    private static class DeviceStatusListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private Context appContext = null;
        public DeviceStatusListener(Context context)
        {
            appContext = context.getApplicationContext();
        }
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            // Changes are ignored unless device status is supported. Only the DEVICE_STATUS key
            // triggers work, which runs on the background executor rather than on the callback's
            // thread.
            if(StateManager.getInstance(appContext).isDeviceStatusSupported())
            {
                if("DEVICE_STATUS".equals(key))
                {
                    BackgroundExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateNotificationsVisibility();
                        }
                    });
                    
                }
            }
        }
        private void updateNotificationsVisibility()
        {
            if(LogFacade.isLoggable("DeviceStatusMonitor", 3))
            {
                LogFacade.debug("DeviceStatusMonitor", "Device status changed, updateNotificationsVisibility");
            }
            // When status is not OK, every notification whose priority is at or above the store's
            // threshold is hidden; for example, threshold 3 hides priorities 3 and 4 and keeps 2.
            // Once status is OK again, all are shown.
            if(!StateManager.getInstance(appContext).isDeviceStatusOk())
            {
                NotificationStore ns = NotificationStore.getInstance(appContext);
                int lowBatteryThresholdLevel = ns.getPriorityThreshold();
                for(NotificationData nd: ns.getNotifications())
                {
                    if(nd.priority >= lowBatteryThresholdLevel)
                    {
                        ns.hide(nd);
                    }
                }
            }
            else
            {
                NotificationStore ns = NotificationStore.getInstance(appContext);
                ns.showAll();
            }
        }
    } // class
    
    /* ComponentAction */
    @Override
    public void start()
    {
        // load notifications
        NotificationStore.getInstance(this.appContext).load();
        this.launcherActivity = findLauncherActivity();
        // Without a launcher activity there is nothing to badge, so no listener is added and no
        // update is posted; the preference listener is registered in either case.
        if (null != this.launcherActivity)
        {
            final CapabilityProxy cp = new CapabilityProxy(this.appContext);
            final Capability c = cp.getCapability("mfe:badge");
            if ((null != c) && (c instanceof BadgeCapability))
            {
                // Storage listening and the first update happen only when the device supports
                // badges.
                this.badgeVisible = c.isSupported();
                if (this.badgeVisible)
                {
                    StorageItem item = new StorageManagerDelegate(this.appContext).getItem("global.misc");
                    if (null != item && item instanceof Storage)
                        ((Storage)item).addListener(this);
                    scheduleUpdate();
                }
            }
        }
        registerPrefListener();
    }

    /* Storage.Listener */
    @Override
    public void onChanged(Storage store, String key)
    {
        scheduleUpdate();
    }

    @Override
    public void refreshNotifications()
    {
        // Only reloads the store; no badge update is posted here.
        NotificationStore.getInstance(this.appContext).load();
    }
    
    @Override
    public void onStateChanged()
    {
        scheduleUpdate();
    }

    @Override
    public void run()
    {
        // Stays 0 when badges are off or the subscription type is 0, and the badge is then set to
        // 0.
        int notifyCount = 0;
        final CapabilityProxy cp = new CapabilityProxy(this.appContext);
        final Capability c = cp.getCapability("mfe:badge");
        if ((null != c) && (c instanceof BadgeCapability))
        {
            if (isBadgeEnabled(this.appContext))
            {
                // Observing starts here rather than in start, so store and junkfilou changes reach
                // this component only while badges are enabled.
                startObserving();
                
                // get notification count
                JunkFilouDelegate jnk = new JunkFilouDelegate(this.appContext);
                int subscrype = jnk.getSubscriptionType();
                if (0 != subscrype)
                {
                    notifyCount = NotificationStore.getInstance(this.appContext).getBadgeCount();
                }
            }
            else 
            {
                // unregister listeners
                stopObserving();
            }

            // set the badge using the actual launcher activity in this package
            ((BadgeCapability)c).setBadge(this.launcherActivity, notifyCount);
        }
    }


    @Override
    public void update(final Observable observable, Object data) 
    {
        scheduleUpdate();
    }


}
