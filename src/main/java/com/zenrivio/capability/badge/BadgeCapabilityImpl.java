/*
 * Composite badge capability filled by the inflater: addChild gathers device-specific
 * BadgeCapability children and may replace the strategy, and setBadge2 and isActive pass a
 * snapshot of those children to the strategy, which picks who receives the count.
 */
package com.zenrivio.capability.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;

/**
 *
 * Description: Concrete implementation of the badge
 *              capabilities helper.
 *
 */
public class BadgeCapabilityImpl implements Inflater.Callback<Object>, BadgeCapability
{
    private static final String TAG         = "BadgeCapabilityImpl";

    /**
     * The strategy is handed getSnapshot() of this list, not the list itself.
     */
    private final SnapshotList<BadgeCapability> badgeCapabilities = new SnapshotList<BadgeCapability>();
    /**
     * Used until addChild receives a BadgeStrategy; the last strategy added wins.
     */
    private BadgeStrategy strategy = new DefaultBadgeStrategy();

    public BadgeCapabilityImpl(Context context, AttributeSet attributeSet)
    {
        super();
    }

    @Override
    public void onInflateFinished()
    {

    }

    @Override
    public void addChild(Object item)
    {
        // Children are added in arrival order; anything that is neither a badge capability nor a
        // strategy is only logged at warning level.
        if (item instanceof BadgeCapability)
        {
            badgeCapabilities.add((BadgeCapability)item);
        }
        else if (item instanceof BadgeStrategy)
        {
            strategy = (BadgeStrategy)item;
        }
        else
        {
            if (LogFacade.isLoggable(TAG, Log.WARN))
            {
                LogFacade.warn(TAG, "addItem() doens't support " + item.getClass());
            }
        }
    }

    @Override
    public void setBadge2(String receiver, int count)
    {
        strategy.setBadge2(badgeCapabilities.getSnapshot(), receiver, count);
    }

    @Override
    public boolean isActive()
    {
        return strategy.isActive(badgeCapabilities.getSnapshot());
    }

    @Override
    public String getName()
    {
        return "mfe:badge";
    }
}
