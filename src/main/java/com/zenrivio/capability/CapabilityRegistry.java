/*
 * Keeps capabilities in a name-keyed map filled through inflater callbacks, and answers
 * getCapability from that map. It is registered as a service under the same name CapabilityProxy
 * asks the service manager for. Its service lifecycle callbacks and onInflateFinished do nothing.
 */
package com.zenrivio.capability;

import android.content.Context;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.Service2;

import java.util.HashMap;
import java.util.Map;

public class CapabilityRegistry implements Service2, Inflater.Callback<Object>, CapabilityLookup
{
	private Map<String, Capability> capabilities = new HashMap<String, Capability>();
	
	/**
	 * Constructs an instance of <code>CapabilityRegistry</code>.
	 * 
	 * @param context The context information of the application.
	 */
	public CapabilityRegistry(Context context)
	{
	}

	@Override
	public void initialize3() {
		
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void onLowMemory() {
		
	}

	@Override
	public Capability getCapability(String name) {
		// Returns null for any name no inflated child registered.
		return this.capabilities.get(name);
	}

    @Override
    public void onInflateFinished() {
    }

    @Override
    public void addChild(Object child) {
        // Only Capability children are stored; any other child is logged at warning level and
        // dropped.
        if( child instanceof Capability) {
            // A later child with the same name replaces the earlier entry.
            this.capabilities.put(((Capability)child).getName(), (Capability)child); 
        } else {
            if (LogFacade.isLoggable(TAG, 5)) {
                LogFacade.warn(TAG, "addItem() doens't support " + child.getClass().getName());
            }
        }
    }

    private static final String TAG = "CapabilityManagerImpl";


	@Override
	public String getName2()
	{
		return "mfe:CapabilityManager";
	}
}
