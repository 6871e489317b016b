/*
 * Default AppLockHelper: it uses the shared AppLockDataSet, recognizes the top activity through
 * ActivityResolver, and launches AppLockedActivity for a locked package. Each check resolves the
 * top activity name and compares it with either the lock activity class or a fixed static set of
 * exempt names. The lock intent also carries the launcher ResolveInfo of the locked package when
 * one matches the top or base activity.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.zenrivio.applock.app.AppLockedActivity;
import com.zenrivio.applock.core.AppLockRepository;
import com.zenrivio.monitor.ActivityResolver;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;

import java.util.HashSet;

public class DefaultAppLockHelper implements AppLockHelper {
    private static final HashSet<String> lockScreenActivities = new HashSet<String>();

    protected final Context appContext;

    public DefaultAppLockHelper(Context context, AttributeSet attrs) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public AppLockRepository getDataSet() {
        return AppLockDataSet.getInstance(appContext);
    }

    @Override
    public boolean isAppLockActivity(TopAppInfo top) {
        String topActivity = ActivityResolver.resolveActivity(appContext, top, top.packageName + ".topActivity");
        // The manager skips its lock check while this returns true, so its own lock screen is not
        // locked again.
        return AppLockedActivity.class.getName().equals(topActivity);
    }

    @Override
    public boolean isExemptActivity(TopAppInfo top) {
        String topActivity = ActivityResolver.resolveActivity(appContext, top, top.packageName + ".topActivity");
        // lockApp returns false without locking for any name in this set, filled in the static
        // block.
        return lockScreenActivities.contains(topActivity);
    }

    @Override
    public boolean launchLockScreen(TopAppInfo top) {
        Intent intent = getLockIntent(top);
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which getLockIntent
        // sets.
        appContext.startActivity(intent);
        return true;
    }

    protected Intent getLockIntent(TopAppInfo top) {
        String pkgName = top.packageName;
        String topActivity = ActivityResolver.resolveActivity(appContext, top, top.packageName + ".topActivity");
        String baseActivity = ActivityResolver.resolveBaseActivity(appContext, top, top.packageName + ".baseActivity");

        Intent intent = new Intent(appContext, AppLockedActivity.class);
        intent.putExtra("com.zenrivio.pinmanager.MainMenuPinActivity.pkgName", pkgName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = appContext.getPackageManager();

            for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
                if (info.activityInfo.packageName.equals(pkgName)) {
                    String name = info.activityInfo.name;

                    // Only a launcher activity of the locked package whose name matches the top or
                    // base activity is attached; without a match the intent goes out without that
                    // extra.
                    if (name.equals(topActivity) || name.equals(baseActivity)) {
                        intent.putExtra("com.zenrivio.applock.resolveinfo", info);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A package manager failure is logged and the intent is still returned, possibly
            // without the ResolveInfo extra.
            LogFacade.info("AppLockDefaultHelper", "getLockIntent()", e);
        }

        return intent;
    }

    static {
        lockScreenActivities.add("com.zenrivio.applock.app.AppLocked");
        lockScreenActivities.add("com.ixsarix.activities.LockPhone");
        lockScreenActivities.add("com.ixsarix.activities.StopAlarm");
        lockScreenActivities.add("com.zenrivio.pinmanager.MainMenuPinActivity");
        lockScreenActivities.add("com.zenrivio.android.ui.BrowserToastNotification");
        lockScreenActivities.add("com.android.phone.InCallScreen");
        lockScreenActivities.add("com.ixsarix.activities.MugshotDialog");
        lockScreenActivities.add("com.ixsarix.activities.DummyActivity");
        lockScreenActivities.add("com.zenrivio.wifiprotection.OpenWifiQueryActivity");
    }
}
