/*
 * Capability for opening the device administration screen from a given context.
 */
package com.zenrivio.capability.da;

import android.content.Context;

import com.zenrivio.capability.Capability;

public interface DeviceAdminCapability extends Capability {
	void openDeviceAdmin(Context context);
}
