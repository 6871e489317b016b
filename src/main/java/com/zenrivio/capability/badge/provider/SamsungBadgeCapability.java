/*
 * Badge provider that broadcasts a badge-count update carrying this app's package name, the
 * receiver class and the count; it acts only when the device manufacturer reads as samsung.
 */
package com.zenrivio.capability.badge.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.badge.BadgeCapability;

/**
 *
 * Description: BadgeCapability implementation for Samsung devices
 *
 */
public class SamsungBadgeCapability implements BadgeCapability
{
    private static final String TAG = "SamsungBadgeCapability";

    private final Context context;
    private final boolean isSamsung;

    public SamsungBadgeCapability(Context context, AttributeSet attributeSet)
    {
        super();
        this.context = context.getApplicationContext();
        // Read once at construction; the comparison ignores case, so "Samsung" and "SAMSUNG" both
        // match.
        isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    @Override
    public void setBadge2(String receiver, int count)
    {
        if (isActive())
        {
            try
            {
                final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count_package_name", context.getPackageName());
                // The receiver is sent as given, unlike the provider that builds a component name
                // from it.
                intent.putExtra("badge_count_class_name", receiver);
                intent.putExtra("badge_count", count);
                context.sendBroadcast(intent);
            }
            catch (Exception e)
            {
                // Failures are logged at info level and not rethrown.
                LogFacade.info(TAG, "setBadge()", e);
            }
        }
    }

    @Override
    public boolean isActive()
    {
        return isSamsung;
    }

    @Override
    public String getName()
    {
        return "mfe:badge";
    }
}
