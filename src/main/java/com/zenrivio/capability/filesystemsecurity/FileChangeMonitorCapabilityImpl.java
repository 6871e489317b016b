package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

/**
 * File change monitor capability implementation class.
 * 
 */
public class FileChangeMonitorCapabilityImpl implements Inflater.Callback<Object>,FileChangeMonitor{
	/**
	 * Stays null until a strategy child is inflated. Until then every operation is a no-op and
	 * isUsable returns false.
	 */
	private FileChangeMonitorStrategy strategy = null;
	private final List<Capability> capabilities = new LinkedList<Capability>();
	
	/**
	 * Constructor.
	 * @param context Pointer to an application context.
	 */
	public FileChangeMonitorCapabilityImpl(final Context context) {

	}
	
	/**
	 * Parsing attributes from an XML document.
	 * @param context Pointer to an application context.
	 * @param attrs Pointer to inflater attributes object.
	 */
	public FileChangeMonitorCapabilityImpl(final Context context, final AttributeSet attrs) {
			
	}
	
	/**
	 * Method that adds an item to inflater.
	 * @param item Pointer to an item to add.
	 */
	@Override
	public void addChild(final Object item) {
		// FileChangeMonitor is tested first, so a child implementing both interfaces is stored as
		// a monitor, never as the strategy.
		if (item instanceof FileChangeMonitor) {
			capabilities.add((Capability) item);
			if (LogFacade.isLoggable("FileChangeMonitorCapabilityImpl", Log.DEBUG))
				LogFacade.debug("FileChangeMonitorCapabilityImpl", "addItem() " + item.getClass().getName());
		} else if (item instanceof FileChangeMonitorStrategy) {
			// A later strategy child replaces an earlier one. Only the last is kept.
			strategy = (FileChangeMonitorStrategy) item;
			if (LogFacade.isLoggable("FileChangeMonitorCapabilityImpl", Log.DEBUG))
				LogFacade.debug("FileChangeMonitorCapabilityImpl", "addItem() " + item.getClass().getName());
		} else {
			// Unsupported children are dropped and only logged.
			if (LogFacade.isLoggable("FileChangeMonitorCapabilityImpl", Log.WARN))
				LogFacade.warn("FileChangeMonitorCapabilityImpl", "addItem() doens't support " + item.getClass().getName());
		}
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.filesystemsecurity.FileChangeMonitor#addWatch(java.lang.String, com.zenrivio.capability.filesystemsecurity.FileChangeMonitor.FileChangeObserver)
	 */
	@Override
	public void addWatch(String path, FileChangeObserver observer) {
		// Without a strategy the watch is not registered, and the caller is not told.
		if(strategy!=null)
			strategy.addWatch(capabilities, path, observer);
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.Capability#isUsable()
	 */
	@Override
	public boolean isUsable() {
		// False means either no strategy was supplied or the strategy found no usable child
		// monitor.
		boolean ret = false;
		if(strategy!=null)
			ret = strategy.isUsable(capabilities);
		if (LogFacade.isLoggable("FileChangeMonitorCapabilityImpl", Log.DEBUG))
			LogFacade.debug("FileChangeMonitorCapabilityImpl", "isSupported return: " + ret);

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.Capability#getName()
	 */
	@Override
	public String getName() {
		return "mfe:FileChangeMonitorCapability";
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.capability.filesystemsecurity.FileChangeMonitor#removeAllWatches()
	 */
	@Override
	public void removeAllWatches() {
		if(strategy!=null)
			strategy.removeAllWatches(capabilities);
	}

	/* (non-Javadoc)
	 * @see com.intel.android.inflate.Inflater.Callback#onInflateFinished()
	 */
	@Override
	public void onInflateFinished() {
		
	}
}
