/*
 * Forwards the three schedule calls to the "mfe.schedule" service, which is looked up once at
 * construction. When that lookup found nothing, each call only logs a warning, and get2 returns
 * null.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public final class ScheduleManagerDelegate implements ScheduleManager {

    /**
     * Never looked up again, so a delegate built before the service was registered stays inert for
     * its whole life.
     */
    private ScheduleManager delegate;

    public ScheduleManagerDelegate(Context context) {
        // The cast throws ClassCastException when the registered service does not implement
        // ScheduleManager.
        delegate = (ScheduleManager) ServiceManager.getInstance(context).findService("mfe.schedule");
        if (null == delegate) {
            LogFacade.warn("ScheduleManagerDelegate", "Implementation not found.");
        }
    }

    @Override
    public void delete2(String uri) {
        if (null != delegate) {
            delegate.delete2(uri);
        } else {
            LogFacade.warn("ScheduleManagerDelegate", "delete() do nothing.");
        }
    }

    @Override
    public void set2(String uri, ScheduleTrigger trigger, ScheduleReminder reminder) {
        if (null != delegate) {
            delegate.set2(uri, trigger, reminder);
        } else {
            LogFacade.warn("ScheduleManagerDelegate", "set() do nothing.");
        }
    }

    @Override
    public ScheduleInfo get2(String uri) {
        ScheduleInfo info = null;
        if (null != delegate) {
            info = delegate.get2(uri);
        } else {
            LogFacade.warn("ScheduleManagerDelegate", "get() returing null.");
        }
        return info;
    }

}
