/*
 * Receives the schedule alarm broadcast and, on a background thread, hands the intent to the
 * service registered as "mfe.schedule".
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.service.Service2;
import com.intel.android.service.ServiceManager;
import com.zenrivio.framework.PostponableReceiver;

public class ScheduleEventReceiver extends PostponableReceiver {

    @Override
    protected void handleReceive(final Context context, final Intent intent) {
    	BackgroundExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				final Service2 service = ServiceManager.getInstance(context).findService("mfe.schedule");
                // The lookup may find nothing or a service of another type; in either case the
                // event is dropped without logging.
                if (null != service && service instanceof ScheduleManagerImpl) {
                    ((ScheduleManagerImpl) service).onScheduleEvent(intent);
                }
			}
		});
    }

}
