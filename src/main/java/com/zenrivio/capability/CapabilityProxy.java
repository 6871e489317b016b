/*
 * Finds the capability manager service once, at construction, and forwards each lookup to it,
 * returning null when that service was not found.
 */
package com.zenrivio.capability;

import android.content.Context;

import com.intel.android.service.ServiceManager;

/**
 * Forwards capability lookups to the registered capability manager service.
 */
public class CapabilityProxy implements CapabilityLookup
{
	private CapabilityLookup lookup = null;
	
	public CapabilityProxy(Context context)
	{
		lookup = (CapabilityLookup) ServiceManager.getInstance(context).findService("mfe:CapabilityManager");
	}
	
	@Override
	public Capability getCapability(String name)
	{
		return lookup == null ? null : lookup.getCapability(name);
	}
}
