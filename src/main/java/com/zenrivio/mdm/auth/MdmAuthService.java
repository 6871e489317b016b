/*
 * A background service that refreshes the vendor-key blacklist once when it is created, and is
 * started by the alarm that MdmAuthServer schedules. It cannot be bound.
 */
package com.zenrivio.mdm.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.BaseService;
import com.zenrivio.res.ResourceIds;

public class MdmAuthService extends BaseService {
	public MdmAuthService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The refresh runs off the main thread. stopSelf is reached only if refresh succeeds,
		// because an exception skips it and is ignored, which leaves the service running.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LogFacade.info("MdmAuthService", "MDM auth service start to update");
					AuthManager.getBlacklist(MdmAuthService.this, ResourceIds.xml.vkblacklist).refresh();
					LogFacade.info("MdmAuthService", "MDM auth service stop");
					MdmAuthService.this.stopSelf();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}
}
