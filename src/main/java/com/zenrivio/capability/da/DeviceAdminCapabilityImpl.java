/*
 * Device admin capability built by the inflater: it reports itself active unconditionally and
 * opens the device admin screen by building an intent from a shared constant and starting it from
 * the caller's context.
 */
package com.zenrivio.capability.da;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.LinkedList;
import java.util.List;

public class DeviceAdminCapabilityImpl implements Inflater.Callback<Object>, DeviceAdminCapability {
	private static final String TAG = "DeviceAdminCapabilityImpl";

	private final List<Capability> capabilities = new LinkedList<Capability>();

	public DeviceAdminCapabilityImpl(Context context) {
		super();
	}

	public DeviceAdminCapabilityImpl(Context context, AttributeSet attributeSet) {
		super();
	}

	@Override
	public void onInflateFinished() {

	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void openDeviceAdmin(Context context) {
		final Intent intent = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.createIntent(context);
		// Needed because the context passed in need not be an Activity, and the platform rejects
		// starting an activity from another kind of context without a new task flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public String getName() {
		return "mfe:DeviceAdminCapability";
	}

	@Override
	public void addChild(Object item) {
		// Only DeviceAdminCapability children are kept; other items are logged as unsupported at
		// warning level.
		if (item instanceof DeviceAdminCapability) {
			capabilities.add((Capability) item);
			LogFacade.debug(TAG, "addItem() " + item.getClass().getName());
		} else {
			if (LogFacade.isLoggable(TAG, Log.WARN)) {
				LogFacade.warn(TAG, "addItem() doens't support " + item.getClass().getName());
			}
		}
	}
}
