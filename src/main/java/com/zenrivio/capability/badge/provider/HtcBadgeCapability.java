/*
 * Badge provider that asks a launcher to show a count by broadcasting an intent naming this app's
 * component and the count; it acts only when the app holds the launcher's shortcut-update
 * permission.
 */
package com.zenrivio.capability.badge.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.badge.BadgeCapability;

/**
 *
 * Description: BadgeCapability implementation for Htc devices
 *
 */
public class HtcBadgeCapability implements BadgeCapability
{
    private static final String TAG = "HtcBadgeCapability";

    private final Context context;
    private final boolean hasPermission;

    public HtcBadgeCapability(Context context, AttributeSet attributeSet)
    {
        super();
        this.context = context.getApplicationContext();
        // Checked once here, so isActive keeps reporting the permission state as of construction.
        hasPermission = ((this.context.getPackageManager().checkPermission("com.htc.launcher.permission.UPDATE_SHORTCUT", this.context.getPackageName())) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void setBadge2(String receiver, int count)
    {
        if (isActive())
        {
            try
            {
                final Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                // The receiver class is joined with this app's package and flattened to short
                // form, e.g. the package plus "/.Receiver" when the class sits inside that
                // package.
                intent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context, receiver).flattenToShortString());
                intent.putExtra("com.htc.launcher.extra.COUNT", count);
                context.sendBroadcast(intent);
            }
            catch (Exception e)
            {
                // Any failure while building or sending the broadcast is logged at info level and
                // swallowed, so callers never see it.
                LogFacade.info(TAG, "setBadge()", e);
            }
        }
    }

    @Override
    public boolean isActive()
    {
        return hasPermission;
    }

    @Override
    public String getName()
    {
        return "mfe:badge";
    }
}
