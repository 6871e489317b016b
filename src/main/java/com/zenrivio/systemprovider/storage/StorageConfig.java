/*
 * A process-wide singleton that reads boolean settings from the preference item
 * "sys.provider.storage", fetched through a storage manager delegate built on the application
 * context. Each getter defaults to true when its key is absent. The first getInstance call needs a
 * non-null context, and until then a null context returns null.
 */
package com.zenrivio.systemprovider.storage;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.PrefsStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public class StorageConfig {
	private static StorageConfig instance = null;
	private static Object lock = new Object();
	private Context appContext = null;
	private PrefsStorage config = null;
	
	private StorageConfig(Context context) {
		// Holding the application context keeps the long-lived singleton from retaining a
		// shorter-lived caller context.
		appContext = context.getApplicationContext();
		StorageManagerDelegate smd = new StorageManagerDelegate(appContext);		
		config = (PrefsStorage) smd.getItem("sys.provider.storage");
	}
	
	public static StorageConfig getInstance(Context context) {
		synchronized(lock) {
			// Once the instance exists, the context argument is ignored, so later calls may pass
			// null.
			if(instance == null) {
				if(context == null) {
					return null;
				}
				instance = new StorageConfig(context);
			}				
		}
		return instance;	
	}

	public void registerListener(Storage.Listener l) {
		if (l != null) {		
			config.addListener(l);
		}		
	}
	
	public boolean isAppOpsDeviceControlEnabled() {
		boolean enabled = config.getBoolean("appops_device_control_enabled", true);
		if (LogFacade.isLoggable("SysProviderConfig", Log.DEBUG)) {
			LogFacade.debug("SysProviderConfig", "isAppOpsDeviceControlEnabled: " + enabled);
		}
		return enabled ;
	}
	
	public boolean isSystemVerifierEnabled() {
		boolean enabled = config.getBoolean("system_verifier_enabled", true);
		if (LogFacade.isLoggable("SysProviderConfig", Log.DEBUG)) {
			LogFacade.debug("SysProviderConfig", "isSystemVeriferEnabled: " + enabled);
		}
		return enabled;
	}

	public boolean shouldControlSysApp() {
		boolean control = config.getBoolean("appops_device_control_sys_app", true);
		LogFacade.debug("SysProviderConfig", "shouldControlSysApp: " + control);
		return control;
	}
	
	public void refresh() {
		config.clear();
	}
}
